/*
 * Moves one order to its next workflow status when invoked as a no-argument click handler. It
 * picks a successor for the current status, then, in a coroutine on the given scope, sends the
 * change to either the marketplace endpoint or the plain order endpoint and reports the result in
 * the shared toast state. While the request runs, actionLoading holds the order id so the UI can
 * tell which order is busy.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdvanceOrderStatus(
    private val order: OrderSummary,
    private val isMarketplace: Boolean,
    private val businessId: String?,
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val onRefresh: () -> Unit,
    private val actionLoading: MutableState<String?>,
    private val toast: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Any status other than PENDING, PAID, IN_PROGRESS or READY falls to the else branch, so
        // next is null and the click does nothing.
        val current = OrderStatus.fromApi(order.status)
        // Marketplace orders skip the PAID step.
        val next = when (current) {
            OrderStatus.PENDING -> if (isMarketplace) OrderStatus.IN_PROGRESS else OrderStatus.PAID
            OrderStatus.PAID -> OrderStatus.IN_PROGRESS
            OrderStatus.IN_PROGRESS -> OrderStatus.READY
            OrderStatus.READY -> OrderStatus.FULFILLED
            else -> null
        }
        // A null business id also makes the click a no-op.
        if (next != null && businessId != null) {
            scope.launch {
                actionLoading.value = order.id
                try {
                    if (isMarketplace) {
                        val status = ErpApi.updateMarketplaceOrderStatus(
                            apiBaseUrl,
                            bootstrap.login.accessToken,
                            order.id,
                            next.apiValue
                        )
                        // The marketplace call returns the resulting status. A "CANCELLED" answer
                        // means the order is no longer active, so the toast says it was removed
                        // from the queue instead of naming the requested step.
                        toast.value = if (status == "CANCELLED") {
                            "Uber indicó que el pedido ya no está activo; se retiró de la cola."
                        } else {
                            "Uber → ${next.label}"
                        }
                    } else {
                        ErpApi.updateOrderStatus(
                            apiBaseUrl,
                            bootstrap.login.accessToken,
                            order.id,
                            next.apiValue
                        )
                        toast.value = "Pedido → ${next.label}"
                    }
                    // Refresh runs only on success; on failure the exception message goes to the
                    // toast.
                    onRefresh()
                } catch (e: Exception) {
                    toast.value = "Error: ${e.message}"
                }
                // This sits outside the try, so it is cleared after both success and failure.
                actionLoading.value = null
            }
        }
    }
}
