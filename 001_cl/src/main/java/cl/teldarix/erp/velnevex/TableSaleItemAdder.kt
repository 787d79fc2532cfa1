/*
 * Returns a click handler that adds the item to the selected list, raising the quantity of the
 * entry with the same id or appending a new entry. Each click assigns a new list to the state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal fun tableSaleItemAdder(
    item: InventoryItemSummary,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>
): () -> Unit {
    return {
        val existing = selectedItems.value.firstOrNull { it.first.id == item.id }
        // Bulk items are added in steps of 50, others one at a time
        val addQty = if (item.isGranel) 50 else 1
        if (existing != null) {
            // For example, a bulk item at 50 becomes 100 on the second click.
            selectedItems.value = selectedItems.value.map {
                if (it.first.id == item.id) it.first to (it.second + addQty) else it
            }
        } else {
            selectedItems.value = selectedItems.value + (item to addQty)
        }
    }
}
