/*
 * Handles typed text in a row's packs field, deriving whole cases from it and storing both in the
 * shared map keyed by item id.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class InitialInventoryPacksInput(
    private val ppc: Int,
    private val item: InventoryItemSummary,
    private val row: CountRowState,
    private val countRowsState: MutableState<Map<String, CountRowState>>,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        val packs = raw.toIntOrNull()
        // Non-numeric or negative input is ignored.
        if (packs != null && packs >= 0) {
            // Integer division drops leftover packs: 25 packs with ppc 12 gives 2 cases. A ppc of
            // 1 or less always yields 0 cases.
            val cases = if (ppc > 1) packs / ppc else 0
            countRowsState.value =
                countRowsState.value +
                    (item.id to row.copy(countedPacks = packs, countedCases = cases))
        }
    }
}
