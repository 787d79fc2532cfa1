/*
 * Handles the cancel action for one order. For a marketplace order it only records the order as
 * pending cancellation and resets the reason state, so no request is sent at this point. Other
 * orders are cancelled at once through submitCancellation, which sends no reason. That function
 * picks its endpoint from whether a reason is passed, not from the order's marketplace flag.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UberCancellationAction(
    private val isMarketplace: Boolean,
    private val order: OrderSummary,
    private val businessId: String?,
    private val pendingUberCancellationOrder: MutableState<OrderSummary?>,
    private val selectedUberCancellationReason: MutableState<UberCancellationReason?>,
    private val customUberCancellationReason: MutableState<String>,
    private val showUberCancellationReasons: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val toast: MutableState<String?>,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val onRefresh: () -> Unit,
    private val actionLoading: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (isMarketplace) {
            pendingUberCancellationOrder.value = order
            // Clearing the selected and custom reason stops an earlier order's choice from
            // carrying over to this one.
            selectedUberCancellationReason.value = null
            customUberCancellationReason.value = ""
            showUberCancellationReasons.value = false
        } else businessId?.let {
            submitCancellation(
                scope,
                toast,
                apiBaseUrl,
                bootstrap,
                onRefresh,
                actionLoading,
                order
            )
        }
    }
}

/**
 * Cancels [order] as AdvanceOrderStatus advances one; with a [reason] it goes through the
 * marketplace with the reason code and its detail.
 */
internal fun submitCancellation(
    scope: CoroutineScope,
    toast: MutableState<String?>,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    onRefresh: () -> Unit,
    actionLoading: MutableState<String?>,
    order: OrderSummary,
    reason: String? = null,
    reasonDetail: String? = null,
) {
    scope.launch {
        actionLoading.value = order.id
        try {
            // A marketplace cancellation must supply a reason to reach the marketplace endpoint.
            // Unlike AdvanceOrderStatus, this path ignores the status the call returns.
            if (reason != null) {
                ErpApi.updateMarketplaceOrderStatus(
                    apiBaseUrl, bootstrap.login.accessToken, order.id, OrderStatus.CANCELLED.apiValue, reason, reasonDetail,
                )
                toast.value = "Uber → ${OrderStatus.CANCELLED.label}"
            } else {
                ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, order.id, OrderStatus.CANCELLED.apiValue)
                toast.value = "Pedido → ${OrderStatus.CANCELLED.label}"
            }
            onRefresh()
        } catch (e: Exception) {
            toast.value = "Error: ${e.message}"
        }
        // This is reset after success and failure alike, because it sits outside the try.
        actionLoading.value = null
    }
}
