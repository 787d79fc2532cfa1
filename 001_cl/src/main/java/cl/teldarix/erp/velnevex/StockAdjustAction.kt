/*
 * Click handler that selects one inventory item for stock adjustment by storing it in the shared
 * state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class StockAdjustAction(
    private val item: InventoryItemSummary,
    private val stockAdjustItemState: MutableState<InventoryItemSummary?>,
) : () -> Unit {
    override fun invoke() {
        stockAdjustItemState.value = item
    }
}
