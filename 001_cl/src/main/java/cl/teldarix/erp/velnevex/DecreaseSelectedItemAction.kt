/*
 * Lowers an item's cart quantity by one step, or removes its line entirely when the quantity is
 * not above one step.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class DecreaseSelectedItemAction(
    private val item: InventoryItemSummary,
    private val qty: Int,
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
) : () -> Unit {
    override fun invoke() {
        val step = if (item.isGranel) 50 else 1
        // The comparison is strict: a bulk line at 120 drops to 70, while a bulk line at 50, or a
        // unit line at 1, is removed.
        if (qty > step)
                                        selectedItems.value = selectedItems.value.map { (inventoryItem, currentQty) ->
                                            if (inventoryItem.id == item.id) item to (qty - step) else inventoryItem to currentQty
                                        }
                                    else
                                        selectedItems.value = selectedItems.value.filter { (inventoryItem, _) ->
                                            inventoryItem.id != item.id
                                        }
    }
}
