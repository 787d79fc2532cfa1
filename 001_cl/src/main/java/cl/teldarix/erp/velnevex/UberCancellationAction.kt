package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class UberCancellationAction(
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
        // Marketplace orders only open the reason picker here, clearing any earlier choice and
        // custom text. Nothing is sent yet.
        if (isMarketplace) {
            pendingUberCancellationOrder.value = order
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
