/*
 * Holds decoded orders plus a summary block; absent fields take their defaults.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpOrdersResponse(
    val orders : List<OrderSummary>       = emptyList(),
    val summary: OrdersSummaryBlock       = OrdersSummaryBlock(),
)
