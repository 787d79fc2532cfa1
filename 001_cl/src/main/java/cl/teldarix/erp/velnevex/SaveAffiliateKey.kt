/*
 * Stores the trimmed affiliate key in the matching terminal's config, persists the whole terminal
 * list, then increments sumupStatusTick.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Guarda la Affiliate Key de SumUp en la configuración del terminal e incrementa el contador de estado SumUp.
 */
internal suspend fun saveAffiliateKey(
    affiliateDraft: MutableState<String>,
    terminals: MutableState<List<ErpPaymentTerminal>>,
    sumupTerminal: ErpPaymentTerminal,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
    sumupStatusTick: MutableState<Int>,
) {
    // Trimming means a draft of only spaces stores an empty key.
    val key = affiliateDraft.value.trim()
    val updated = terminals.value.map { t ->
        if (t.id == sumupTerminal.id) {
            // put replaces any existing affiliateKey entry, and the other config entries are
            // copied over unchanged.
            t.copy(
                config = JsonObject(
                    t.config.toMutableMap().apply { put("affiliateKey", JsonPrimitive(key)) },
                ),
            )
        } else {
            t
        }
    }
    persistTerminalSet(apiBaseUrl, accessToken, businessId, saving, message, terminals, updated, "Affiliate Key guardada.")
    // Runs after persistTerminalSet returns; if that call throws, the tick is not incremented.
    sumupStatusTick.value = sumupStatusTick.value + 1
}
