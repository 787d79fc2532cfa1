/*
 * Moves the terminal at index one place earlier in the order. As a () -> Unit, the instance serves
 * as a no-argument callback; it launches a coroutine that reorders a copy of the list and passes
 * it to persistTerminalSet.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MoveTerminalUp(
    private val index: Int,
    private val scope: CoroutineScope,
    private val terminals: MutableState<List<ErpPaymentTerminal>>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The first entry cannot move up, so the call does nothing there.
        if (index != 0) {
            scope.launch {
                val next = terminals.value.toMutableList()
                // With A,B,C and index 2, removing C leaves A,B and inserting at 1 gives A,C,B.
                val item = next.removeAt(index)
                next.add(index - 1, item)
                persistTerminalSet(apiBaseUrl, accessToken, businessId, saving, message, terminals, next, "Orden actualizado.")
            }
        }
    }
}
