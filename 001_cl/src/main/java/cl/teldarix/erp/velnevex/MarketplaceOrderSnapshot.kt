/*
 * Pairs each loaded order batch with the business it belongs to.
 */
package cl.teldarix.erp.velnevex

/**
 * Holds businessId, not alertScope, and includes non-marketplace orders.
 */
data class MarketplaceOrderSnapshot(
    val businessId: String,
    val orders: List<OrderSummary>
)
