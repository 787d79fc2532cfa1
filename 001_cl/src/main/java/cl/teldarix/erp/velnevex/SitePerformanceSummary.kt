package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Per-site figures of the overview; no field is read yet, so every one has a default.
 */
@Serializable
data class SitePerformanceSummary(
    val siteId: String = "",
    val siteName: String = "",
    val totalSalesCents: Long = 0L,
    val salesCount: Int = 0,
)
