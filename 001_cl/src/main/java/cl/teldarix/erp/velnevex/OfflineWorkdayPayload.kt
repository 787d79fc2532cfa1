/*
 * Serializable record of one offline workday, holding cash amounts as whole cents in Long.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class OfflineWorkdayPayload(
    val businessId: String = "",
    val linkedSiteId: String? = null,
    val sessionId: String = "",
    val openingCashCents: Long = 0,
    val closingCashCents: Long = 0,
    val note: String = "",
)
