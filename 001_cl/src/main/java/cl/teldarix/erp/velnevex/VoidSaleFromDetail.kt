/*
 * Asks the server to void a sale using the current voidReason text and optional customer details,
 * then updates dialog state. On success it clears busy, closes the confirmation and calls
 * onVoided. The Result is returned to the caller.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

suspend fun voidSaleFromDetail(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    sale: RecentSaleSummary,
    voidReason: MutableState<String>,
    onVoided: () -> Unit,
    voidBusy: MutableState<Boolean>,
    showVoidConfirm: MutableState<Boolean>,
    voidError: MutableState<String>,
    customerRut: String = "",
    customerName: String = "",
    customerEmail: String = "",
) = runCatching {
    ErpApi.voidSaleDocument(
        baseUrl = apiBaseUrl,
        accessToken = accessToken,
        businessId = businessId,
        saleId = sale.id,
        reason = voidReason.value,
        customerName = customerName,
        customerRut = customerRut,
        customerEmail = customerEmail,
    )
}.onSuccess {
    voidBusy.value = false
    showVoidConfirm.value = false
    onVoided()
}.onFailure { error ->
    voidBusy.value = false
    // On failure the dialog stays open with the error message, or a fallback that asks for a
    // connection.
    voidError.value = error.message ?: "No se pudo anular la venta. Requiere conexión."
}
