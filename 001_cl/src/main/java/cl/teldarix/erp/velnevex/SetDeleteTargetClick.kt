/*
 * Click handler that writes its combo into the shared deleteTarget state, replacing any earlier
 * value.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class SetDeleteTargetClick(
    private val combo: ComboSummary,
    private val deleteTarget: MutableState<ComboSummary?>
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = combo
    }
}
