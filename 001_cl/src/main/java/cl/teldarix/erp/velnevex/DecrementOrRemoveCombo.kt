/*
 * Lowers one selected combo's count in the shared selection by one, or removes the combo when its
 * count is 1.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class DecrementOrRemoveCombo(
    private val qty: Int,
    private val selectedCombos: MutableState<List<Pair<ComboSummary, Int>>>,
    private val combo: ComboSummary,
) : () -> Unit {
    override fun invoke() {
        // qty is the count captured at construction, so 3 is written back as 2, while 1 or less
        // deletes every entry with that id.
        if (qty > 1) {
            selectedCombos.value = selectedCombos.value.map {
                if (it.first.id == combo.id) combo to qty - 1 else it
            }
        } else {
            selectedCombos.value = selectedCombos.value
                .filter { it.first.id != combo.id }
        }
    }
}
