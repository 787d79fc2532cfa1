/*
 * Sends a new order built from the cart lines to the API. On success it confirms with a toast,
 * closes the create dialog and refreshes. Any exception only sets an error toast, leaving the
 * dialog open.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun createOrder(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    customerName: String,
    phone: String,
    address: String,
    notes: String,
    paymentMethod: String,
    lines: List<CartLine>,
    onRefresh: () -> Unit,
    toast: MutableState<String?>,
    showCreateDialog: MutableState<Boolean>,
) {
    try {
        // A null businessId is sent as an empty string.
        ErpApi.createOrder(
            apiBaseUrl, bootstrap.login.accessToken, businessId ?: "", customerName, phone, address, notes,
            paymentMethod,
            lines.map { OrderItemRequest(it.name, it.quantity, it.unitPriceCents, it.totalPriceCents, it.source, it.refId) },
        )
        toast.value = "Pedido creado"
        showCreateDialog.value = false
        onRefresh()
    } catch (err: Exception) { toast.value = "Error: ${err.message}" }
}
