/*
 * Handles typed text in a row's cases field, converting cases to packs and storing both in the
 * shared map keyed by item id.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class InitialInventoryCasesInput(
    private val ppc: Int,
    private val item: InventoryItemSummary,
    private val row: CountRowState,
    private val countRowsState: MutableState<Map<String, CountRowState>>,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        val cases = raw.toIntOrNull()
        // Non-numeric or negative input is ignored and the map stays unchanged. For example, "3"
        // with ppc 12 stores 3 cases and 36 packs.
        if (cases != null && cases >= 0) {
            val packs = cases * ppc
            // Adding the pair replaces the item's previous row. Assigning a new map lets Compose
            // observe the change.
            countRowsState.value =
                countRowsState.value +
                    (item.id to row.copy(countedPacks = packs, countedCases = cases))
        }
    }
}
