/*
 * Parses a typed weight for a row and stores it as countedStock in the shared map keyed by item
 * id.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class InitialInventoryWeightInput(
    private val item: InventoryItemSummary,
    private val row: CountRowState,
    private val countRowsState: MutableState<Map<String, CountRowState>>,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        // A comma is accepted as the decimal separator, so "1,5" becomes 1.5.
        val qty = raw.replace(",", ".").toDoubleOrNull()
        // Unparseable or negative input leaves the map unchanged.
        if (qty != null && qty >= 0) {
            countRowsState.value =
                countRowsState.value +
                    (item.id to row.copy(countedStock = qty))
        }
    }
}
