/*
 * Renders one row of a lazy list of selected combos by handing WalkInComboCartItem the combo, its
 * quantity and three callbacks. Each callback replaces the shared selection with a new list,
 * matching entries by combo id: the first increments, the second decrements or removes, and the
 * third removes. They do the same work as IncrementComboQty, DecrementOrRemoveCombo and
 * RemoveCombo.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WalkInComboItemContent(
    private val items: List<Any?>,
    private val selectedCombos: MutableState<List<Pair<ComboSummary, Int>>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a combo-quantity Pair; an element that is not a Pair throws
        // ClassCastException.
        val (combo, qty) = items[index] as Pair<ComboSummary, Int>
        WalkInComboCartItem(
            combo,
            qty,
            {
                // Increments from the count stored in the list, not from this row's qty.
                selectedCombos.value = selectedCombos.value.map {
                    if (it.first.id == combo.id) combo to it.second + 1 else it
                }
            },
            {
                // Uses the qty read for this row, so 2 becomes 1, while 1 removes the combo.
                if (qty > 1) {
                    selectedCombos.value = selectedCombos.value.map {
                        if (it.first.id == combo.id) combo to qty - 1 else it
                    }
                } else selectedCombos.value = selectedCombos.value
                    .filter { it.first.id != combo.id }
            },
            {
                selectedCombos.value = selectedCombos.value
                    .filter { it.first.id != combo.id }
            },
        )
    }
}
