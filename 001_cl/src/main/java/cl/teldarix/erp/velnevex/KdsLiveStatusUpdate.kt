/*
 * Saves a new status for one kitchen order, then applies the server's answer to the shared order
 * list and status message, taking the stamp time from nowMs.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun updateKdsOrderStatusLive(kdsOrder: KdsLocalOrder, status: KdsOrderStatus, apiBaseUrl: String, bootstrap: ErpBootstrap, statusMessage: MutableState<String?>, kdsOrders: MutableState<List<KdsLocalOrder>>, nowMs: MutableState<Long>) {
    runCatching { persistOrderStatus(apiBaseUrl, bootstrap, kdsOrder.order, status.serverStatus) }
        .onSuccess { persistedStatus ->
            // The server reports the order as no longer active: drop it from the queue.
            if (persistedStatus == "CANCELLED") {
                statusMessage.value = "Uber indicó que el pedido ya no está activo; se retiró de la cola."
                kdsOrders.value = kdsOrders.value.filterNot { it.order.id == kdsOrder.order.id }
                return@onSuccess
            }
            statusMessage.value = null
            kdsOrders.value = kdsOrders.value.map { item ->
                if (item.order.id != kdsOrder.order.id) return@map item
                val stampedAt = nowMs.value
                // startedAt is set only on the first move into PREPARANDO, while it is still 0L;
                // updatedAt is stamped every time, e.g. nowMs 5000 with startedAt 0 gives both
                // 5000.
                item.copy(status = status, startedAt = if (item.startedAt == 0L && status == KdsOrderStatus.PREPARANDO) nowMs.value else item.startedAt, updatedAt = stampedAt)
            }
        }
        .onFailure { statusMessage.value = it.message ?: "No se pudo actualizar el pedido." }
}
