/*
 * Adds one step of an item to the cart list held in Compose state, raising the existing line's
 * quantity or appending a new line.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class AddSelectedItemAction(
    private val item: InventoryItemSummary,
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
) : () -> Unit {
    override fun invoke() {
        val existing = selectedItems.value
            .firstOrNull { (inventoryItem, _) -> inventoryItem.id == item.id }
        // Bulk items step by 50, all others by 1.
        val addQty = if (item.isGranel) 50 else 1
        if (existing != null) {
            // Lines are matched by id, so a bulk line at 50 becomes 100.
            selectedItems.value = selectedItems.value.map { (inventoryItem, qty) ->
                if (inventoryItem.id == item.id) inventoryItem to (qty + addQty) else inventoryItem to qty
            }
        } else {
            selectedItems.value = selectedItems.value + (item to addQty)
        }
    }
}
