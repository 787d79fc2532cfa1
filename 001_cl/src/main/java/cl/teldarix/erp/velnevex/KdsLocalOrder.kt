/*
 * Wraps an order with its kitchen-display state, defaulting to PENDIENTE at station COCINA with
 * zero timestamps.
 */
package cl.teldarix.erp.velnevex

internal data class KdsLocalOrder(
    val order: OrderSummary,
    val status: KdsOrderStatus = KdsOrderStatus.PENDIENTE,
    val stationKey: String = "COCINA",
    val channel: String = "Local",
    val tableNumber: String = "",
    val startedAt: Long = 0L,
    val updatedAt: Long = 0L,
    val priority: Boolean = false
)
