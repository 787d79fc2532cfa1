/*
 * Deletes a combo from the shared selection by assigning a new list without it.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class RemoveCombo(
    private val selectedCombos: MutableState<List<Pair<ComboSummary, Int>>>,
    private val combo: ComboSummary,
) : () -> Unit {
    override fun invoke() {
        // Every entry with that id goes, whatever its quantity; an id not in the list leaves the
        // contents unchanged.
        selectedCombos.value = selectedCombos.value
            .filter { it.first.id != combo.id }
    }
}
