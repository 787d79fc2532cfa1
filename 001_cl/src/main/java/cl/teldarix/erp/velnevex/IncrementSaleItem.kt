package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

// Bulk (granel) items change in steps of 50.
internal fun IncrementSaleItem(
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    item: InventoryItemSummary,
    qty: Int
): () -> Unit = {
    selectedItems.value = selectedItems.value.map { if (it.first.id == item.id) item to (qty + if (item.isGranel) 50 else 1) else it }
}
