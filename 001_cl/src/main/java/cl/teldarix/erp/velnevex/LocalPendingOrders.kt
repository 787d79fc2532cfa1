/*
 * Holds order summaries in a Compose state list, loaded once from SessionManager when the object
 * first initializes. After each change, the whole list is written back as LocalOrderList JSON.
 * Load and save both swallow any error, so an unreadable stored value leaves the list empty.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateListOf

object LocalPendingOrders {
    private const val KV_KEY = "local_pending_orders_v1"

    private val orders = mutableStateListOf<OrderSummary>()

    init {
        try {
            val raw = SessionManager.getMapViewState(KV_KEY)
            if (raw.isNotBlank()) {
                orders.clear()
                orders.addAll(offlineJson.decodeFromString<LocalOrderList>(raw).orders)
            }
        } catch (_: Throwable) { /* carga best-effort: los errores se ignoran */ }
    }

    fun all(): List<OrderSummary> = orders.toList()

    private fun persist() {
        try {
            SessionManager.saveMapViewState(
                KV_KEY,
                offlineJson.encodeToString(LocalOrderList(orders.toList())),
            )
        } catch (_: Throwable) { /* persistencia best-effort */ }
    }

    fun add(order: OrderSummary) {
        // Duplicate ids are ignored, so adding an order with a known id neither changes nor
        // re-saves the list.
        if (orders.none { it.id == order.id }) {
            orders.add(order)
            persist()
        }
    }

    fun remove(id: String) {
        val idx = orders.indexOfFirst { it.id == id }
        if (idx >= 0) {
            orders.removeAt(idx)
            persist()
        }
    }

    fun updateStatus(orderId: String, status: String): Boolean {
        val idx = orders.indexOfFirst { it.id == orderId }
        return if (idx >= 0) {
            orders[idx] = orders[idx].copy(status = status)
            persist()
            true
        } else {
            // An unknown id still returns true when it starts with "local-".
            orderId.startsWith("local-")
        }
    }

    fun clear() {
        orders.clear()
        persist()
    }

    fun clearSynced(serverIds: Set<String>) {
        orders.removeAll { it.id in serverIds }
        persist()
    }
}
