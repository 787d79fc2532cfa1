package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Handler de la casilla por terminal: persiste el nuevo valor en una coroutine del [scope]. */
internal fun terminalCheckedHandler(
    scope: CoroutineScope,
    terminals: MutableState<List<ErpPaymentTerminal>>,
    terminal: ErpPaymentTerminal,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
): (Boolean) -> Unit = { checked ->
    scope.launch {
        // Each toggle launches a separate coroutine; nothing here orders them, and each reads
        // terminals.value when it runs.
        persistTerminalChecked(terminals, terminal, checked, apiBaseUrl, accessToken, businessId, saving, message)
    }
}
