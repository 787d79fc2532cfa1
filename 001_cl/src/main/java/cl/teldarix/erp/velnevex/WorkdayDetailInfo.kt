/*
 * Serializable record of one workday, with cash amounts held in cents and opening and closing
 * times held as optional strings.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization accepts input without any fields and yields
 * status CLOSED with zero opening and closing cash.
 */
@Serializable
data class WorkdayDetailInfo(
    val id: String = "",
    val linkedBusinessId: String? = null,
    val linkedBusinessName: String = "",
    val linkedSiteId: String? = null,
    val status: String = "CLOSED",
    val openingCashCents: Long = 0,
    val closingCashCents: Long = 0,
    val openedAt: String? = null,
    val closedAt: String? = null,
    val note: String = ""
)
