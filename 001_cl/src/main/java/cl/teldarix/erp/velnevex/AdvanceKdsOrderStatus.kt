/*
 * Click handler that moves one kitchen order a single step along PENDIENTE, PREPARANDO, LISTO,
 * ENTREGADO, then launches updateKdsOrderStatusLive in the given scope to save it and update the
 * shared list and message.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdvanceKdsOrderStatus(
    private val scope: CoroutineScope,
    private val kdsOrder: KdsLocalOrder,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val statusMessage: MutableState<String?>,
    private val kdsOrders: MutableState<List<KdsLocalOrder>>,
    private val nowMs: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // The next step comes from the order captured at construction, not from its current entry
        // in the list.
        val next = when (kdsOrder.status) {
            KdsOrderStatus.PENDIENTE -> KdsOrderStatus.PREPARANDO
            KdsOrderStatus.PREPARANDO -> KdsOrderStatus.LISTO
            KdsOrderStatus.LISTO -> KdsOrderStatus.ENTREGADO
            KdsOrderStatus.ENTREGADO -> KdsOrderStatus.ENTREGADO
        }
        scope.launch {
            updateKdsOrderStatusLive(kdsOrder, next, apiBaseUrl, bootstrap, statusMessage, kdsOrders, nowMs)
        }
    }
}
