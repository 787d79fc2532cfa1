/*
 * Sends a new order built from the cart lines, using the current access token. run is a suspend
 * function, so the caller decides which coroutine it runs in. On success it shows a confirmation,
 * closes the create dialog and refreshes; on any exception the dialog stays open and the error
 * message is shown.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class CreateOrderTask(
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val businessId: String?,
    private val customerName: String,
    private val phone: String,
    private val address: String,
    private val notes: String,
    private val paymentMethod: String,
    private val lines: List<CartLine>,
    private val onRefresh: () -> Unit,
    private val toast: MutableState<String?>,
    private val showCreateDialog: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            ErpApi.createOrder(
                apiBaseUrl,
                bootstrap.login.accessToken,
                businessId.orEmpty(),
                customerName,
                phone,
                address,
                notes,
                paymentMethod,
                lines.map {
                    // Each cart line maps field for field onto a request item, and totalPriceCents
                    // is taken from the line rather than recomputed.
                    OrderItemRequest(
                        it.name,
                        it.quantity,
                        it.unitPriceCents,
                        it.totalPriceCents,
                        it.source,
                        it.refId
                    )
                }
            )
            toast.value = "Pedido creado"
            showCreateDialog.value = false
            onRefresh()
        } catch (e: Exception) {
            toast.value = "Error: ${e.message}"
        }
    }
}
