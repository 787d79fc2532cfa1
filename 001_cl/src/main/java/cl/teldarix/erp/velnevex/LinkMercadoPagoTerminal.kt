/*
 * Links a chosen Point terminal to the business. If asked, it first switches the terminal to PDV
 * mode through the backend, then builds an ERP payment terminal record and passes it to onSave.
 * Any exception, including one from the mode switch, skips onSave and shows its message instead.
 * Loading is always cleared in finally.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.random.Random
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun linkMercadoPagoTerminal(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    selected: MercadoPagoPointTerminal,
    onSave: (ErpPaymentTerminal) -> Unit,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    setPdvMode: MutableState<Boolean>,
    mpAccessToken: MutableState<String>,
    label: MutableState<String>,
) {
    loading.value = true
    message.value = null
    try {
        if (setPdvMode.value) {
            ErpApi.updateMercadoPagoTerminalMode(
                baseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                mercadoPagoAccessToken = mpAccessToken.value.trim(),
                terminalId = selected.id,
                operatingMode = "PDV",
            )
        }
        // Random.nextInt has an exclusive upper bound, so the suffix lies in 100000..999998,
        // giving an id such as pt-482913.
        val id = "pt-${Random.nextInt(100000, 999999)}"
        onSave(
            ErpPaymentTerminal(
                id = id,
                provider = "mercadopago",
                label = label.value.trim().ifBlank { "Mercado Pago Point" },
                enabled = true,
                status = "LINKED",
                config = buildJsonObject {
                    put("connectionMode", JsonPrimitive("cloud_point_api"))
                    // The trimmed Mercado Pago token is saved in the terminal config as plain
                    // text.
                    put("accessToken", JsonPrimitive(mpAccessToken.value.trim()))
                    put("terminalId", JsonPrimitive(selected.id))
                    put("storeId", JsonPrimitive(selected.storeId))
                    // posId is stored in string form via toString, so 7 becomes "7".
                    put("posId", JsonPrimitive(selected.posId.toString()))
                    put("externalPosId", JsonPrimitive(selected.externalPosId))
                    // Records PDV when the switch was requested, because the selected terminal's
                    // mode was read before that change.
                    put("operatingMode", JsonPrimitive(if (setPdvMode.value) "PDV" else selected.operatingMode))
                },
            ),
        )
    } catch (exception: Exception) {
        message.value = exception.message ?: "No pudimos vincular terminal Mercado Pago."
    } finally {
        loading.value = false
    }
}
