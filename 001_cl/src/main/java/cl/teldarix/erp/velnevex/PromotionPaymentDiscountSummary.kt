/*
 * Serializable discount for a payment method; absent keys decode to FIXED type with zero values.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class PromotionPaymentDiscountSummary(
    val method: String = "",
    val type: String = "FIXED",
    val valueCents: Long = 0L,
    val percentOff: Double = 0.0,
)
