/*
 * Adds one to the quantity of the selected combo with a matching id by assigning a new list to the
 * shared state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class IncrementComboQty(
    private val selectedCombos: MutableState<List<Pair<ComboSummary, Int>>>,
    private val combo: ComboSummary,
) : () -> Unit {
    override fun invoke() {
        // A combo not already in the list stays absent; a quantity of 2 becomes 3.
        selectedCombos.value = selectedCombos.value.map {
            if (it.first.id == combo.id) combo to it.second + 1 else it
        }
    }
}
