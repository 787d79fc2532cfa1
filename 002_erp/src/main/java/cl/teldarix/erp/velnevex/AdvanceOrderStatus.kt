/*
 * Moves one order to its next status through either the marketplace or the ERP endpoint, chosen by
 * isMarketplace, and reports the result in toast.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun advanceOrderStatus(
    order: OrderSummary,
    isMarketplace: Boolean,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    next: OrderStatus,
    onRefresh: () -> Unit,
    actionLoading: MutableState<String?>,
    toast: MutableState<String?>,
) {
    // The order id is set before the request, so callers can mark that order as busy.
    actionLoading.value = order.id
    try {
        if (isMarketplace) {
            val result = ErpApi.updateMarketplaceOrderStatus(apiBaseUrl, bootstrap.login.accessToken, order.id, next.apiValue)
            // The marketplace reports "CANCELLED" when the order is no longer active there
            toast.value = when (result) {
                "CANCELLED" -> "Uber indicó que el pedido ya no está activo; se retiró de la cola."
                else -> "Uber → ${next.label}"
            }
        } else {
            ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, order.id, next.apiValue)
            toast.value = "Pedido → ${next.label}"
        }
        // The refresh runs only after a successful update; on failure the error toast is shown
        // instead.
        onRefresh()
    } catch (err: Exception) {
        toast.value = "Error: ${err.message}"
    }
    // This runs after both success and a caught error, ending the busy state.
    actionLoading.value = null
}
