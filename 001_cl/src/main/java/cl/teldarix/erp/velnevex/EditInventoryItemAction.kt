/*
 * Click handler that marks one inventory item for editing by storing it in the shared editing
 * state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class EditInventoryItemAction(
    private val item: InventoryItemSummary,
    private val editingItemState: MutableState<InventoryItemSummary?>,
) : () -> Unit {
    override fun invoke() {
        editingItemState.value = item
    }
}
