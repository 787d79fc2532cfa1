/*
 * Carries one workday's cash and sales totals for a site as a serializable value, with money kept
 * as whole cents in Long fields.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so decoding input that leaves them out gives a closed,
 * zero-total day tied to no site.
 */
@Serializable
data class WorkdaySummary(
    val id: String,
    val linkedSiteId: String? = null,
    val linkedSiteName: String = "Operacion general",
    val status: String = "CLOSED",
    val openingCashCents: Long = 0,
    val closingCashCents: Long = 0,
    val openedAt: String? = null,
    val closedAt: String? = null,
    val note: String? = null,
    val totalSalesCents: Long = 0,
    val salesCount: Int = 0,
)
