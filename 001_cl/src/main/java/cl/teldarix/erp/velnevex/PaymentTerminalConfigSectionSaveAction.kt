/*
 * Appends one SumUp terminal to the configured set, persists the new list, and then advances a
 * counter that other code can observe.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PaymentTerminalConfigSectionSaveAction(
    private val terminal: ErpPaymentTerminal,
    private val terminals: MutableState<List<ErpPaymentTerminal>>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val sumupStatusTick: MutableState<Int>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The new terminal's priority is the current list size, which puts it after the existing
        // ones. With 3 terminals, it gets priority 3.
        val nextTerminals = terminals.value + terminal.copy(priority = terminals.value.size)
        persistTerminalSet(
            apiBaseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            saving = saving,
            message = message,
            terminals = terminals,
            nextTerminals = nextTerminals,
            successMessage = "Terminal SumUp agregada. Ahora inicia sesión y vincula el lector.",
        )
        // This runs only after persistTerminalSet returns. Any reader of sumupStatusTick sees the
        // change.
        sumupStatusTick.value = sumupStatusTick.value + 1
    }
}
