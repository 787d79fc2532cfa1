/*
 * Asks the ERP backend for Mercado Pago Point terminals that match the store and POS filters typed
 * by the user, and writes the result into Compose state owned by the caller. The loading flag is
 * raised first and cleared in finally, so it drops whether the call returns or throws.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun discoverMercadoPagoTerminals(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    mpAccessToken: MutableState<String>,
    storeId: MutableState<String>,
    posId: MutableState<String>,
    terminals: MutableState<List<MercadoPagoPointTerminal>>,
    selectedTerminalId: MutableState<String>,
) {
    loading.value = true
    message.value = null
    try {
        // Inputs are trimmed first, and a POS id that does not parse as an integer, such as "12a"
        // or a blank, is sent as null.
        terminals.value = ErpApi.discoverMercadoPagoPointTerminals(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            mercadoPagoAccessToken = mpAccessToken.value.trim(),
            storeId = storeId.value.trim(),
            posId = posId.value.trim().toIntOrNull(),
        )
        if (terminals.value.isNotEmpty()) {
            // The first terminal returned becomes the default selection. On an empty result, the
            // earlier selection is left unchanged.
            selectedTerminalId.value = terminals.value.first().id
            message.value = "${terminals.value.size} terminal(es) detectado(s)."
        } else {
            message.value = "No se detectaron terminales para esos filtros."
        }
    } catch (exception: Exception) {
        message.value = exception.message ?: "No pudimos consultar terminales Mercado Pago."
    } finally {
        loading.value = false
    }
}
