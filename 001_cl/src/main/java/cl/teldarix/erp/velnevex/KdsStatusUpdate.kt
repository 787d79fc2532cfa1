package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Sends the new status to the server first and changes the local queue only after the server
 * accepts it. Any exception leaves the queue untouched and shows its message.
 */
internal suspend fun updateKdsOrderStatus(
    kdsOrder: KdsLocalOrder,
    status: KdsOrderStatus,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    statusMessage: MutableState<String?>,
    kdsOrders: MutableState<List<KdsLocalOrder>>,
    now: Long,
) {
    runCatching { persistOrderStatus(apiBaseUrl, bootstrap, kdsOrder.order, status.serverStatus) }
        .onSuccess {
            // The server reports the order as no longer active: drop it from the queue.
            if (it == "CANCELLED") {
                statusMessage.value = "Uber indicó que el pedido ya no está activo; se retiró de la cola."
                // Matches by order id, so every other order stays as it is.
                kdsOrders.value = kdsOrders.value.filterNot { it.order.id == kdsOrder.order.id }
            } else {
                statusMessage.value = null
                kdsOrders.value = kdsOrders.value.map {
                    if (it.order.id == kdsOrder.order.id) {
                        it.copy(
                            status = status,
                            startedAt = if (it.startedAt == 0L && status == KdsOrderStatus.PREPARANDO) now else it.startedAt,
                            updatedAt = now,
                        )
                    } else {
                        it
                    }
                }
            }
        }
        .onFailure { statusMessage.value = it.message ?: "No se pudo actualizar el pedido." }
}

/**
 * Saves an order's status: a marketplace order goes through its platform and returns the status
 * the server reports ("CANCELLED" = gone upstream); any other order returns the status it was given.
 */
internal suspend fun persistOrderStatus(apiBaseUrl: String, bootstrap: ErpBootstrap, order: OrderSummary, status: String): String =
    if (order.source.lowercase() in setOf("rappi", "uber_eats", "pedidosya")) {
        ErpApi.updateMarketplaceOrderStatus(apiBaseUrl, bootstrap.login.accessToken, order.id, status)
    } else {
        ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, order.id, status)
        status
    }
