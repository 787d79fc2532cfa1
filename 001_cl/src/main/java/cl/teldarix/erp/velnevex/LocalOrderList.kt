/*
 * Serializable wrapper for a list of order summaries, empty by default.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class LocalOrderList(val orders: List<OrderSummary> = emptyList())
