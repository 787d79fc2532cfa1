/*
 * Toggles one terminal's enabled flag and persists the whole terminal list through
 * persistTerminalSet, along with the shared saving and message state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/** Persiste el nuevo estado activo del terminal indicado. */
internal suspend fun persistTerminalChecked(
    terminals: MutableState<List<ErpPaymentTerminal>>,
    terminal: ErpPaymentTerminal,
    checked: Boolean,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Matching is by id; entries with other ids pass through unchanged.
    val updated = terminals.value.map { t ->
        if (t.id == terminal.id) t.copy(enabled = checked) else t
    }
    persistTerminalSet(apiBaseUrl, accessToken, businessId, saving, message, terminals, updated, "Estado de terminal actualizado.")
}
