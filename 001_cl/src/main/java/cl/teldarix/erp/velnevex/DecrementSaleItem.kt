package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

// Bulk (granel) items change in steps of 50; the line is removed once it would drop to zero.
internal fun DecrementSaleItem(
    item: InventoryItemSummary,
    qty: Int,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>
): () -> Unit = {
    val step = if (item.isGranel) 50 else 1
    if (qty > step) selectedItems.value = selectedItems.value.map { if (it.first.id == item.id) item to (qty - step) else it }
    else selectedItems.value = selectedItems.value.filter { it.first.id != item.id }
}
