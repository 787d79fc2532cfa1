/*
 * Raises the matching cart line by one step, 50 for bulk items and 1 otherwise, and leaves every
 * other line untouched.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class IncreaseSelectedItemAction(
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    private val item: InventoryItemSummary,
    private val qty: Int,
) : () -> Unit {
    override fun invoke() {
        selectedItems.value = selectedItems.value.map { (inventoryItem, currentQty) ->
            if (inventoryItem.id == item.id) {
                                                                                // The new quantity is built from the qty passed in,
                                                                                // so a unit item given 3 becomes 4.
                                                                                item to (qty + if (item.isGranel) 50 else 1)
                                                                            } else inventoryItem to currentQty
        }
    }
}
