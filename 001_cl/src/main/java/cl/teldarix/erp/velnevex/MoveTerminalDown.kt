/*
 * Moves the terminal at index one place later in the order. invoke matches () -> Unit, so an
 * instance can go wherever a no-argument callback is expected; it launches a coroutine that
 * reorders a copy and passes it to persistTerminalSet.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MoveTerminalDown(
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
        // The last entry cannot move down, so the call does nothing there.
        if (index < terminals.value.lastIndex) {
            scope.launch {
                val next = terminals.value.toMutableList()
                // With A,B,C and index 0, removing A leaves B,C and inserting at 1 gives B,A,C.
                val item = next.removeAt(index)
                next.add(index + 1, item)
                persistTerminalSet(apiBaseUrl, accessToken, businessId, saving, message, terminals, next, "Orden actualizado.")
            }
        }
    }
}
