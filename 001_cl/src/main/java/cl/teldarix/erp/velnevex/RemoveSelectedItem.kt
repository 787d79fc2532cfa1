/*
 * Drops every entry whose id matches the item, whatever its quantity; nothing changes if it is
 * absent.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.Pair

class RemoveSelectedItem(
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    private val item: InventoryItemSummary,
) : () -> Unit {
    override fun invoke() {
        selectedItems.value = selectedItems.value.filter { it.first.id != item.id }
    }
}
