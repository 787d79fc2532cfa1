/*
 * Click handler that, when invoked, puts its combo into the shared editing state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class ComboEditAction(
    private val combo: ComboSummary,
    private val editingCombo: MutableState<ComboSummary?>
) : () -> Unit {
    override fun invoke() {
        this.editingCombo.value = combo
    }
}
