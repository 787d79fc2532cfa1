/*
 * Serializable membership record; missing fields default to an inactive status, zero price in
 * cents, no linked sites and wallet billing.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class MembershipInfo(
    val status: String = "INACTIVE",
    val monthlyPriceCents: Long = 0L,
    val linkedSiteIds: List<String> = emptyList(),
    val billingProvider: String = "WALLET",
    val planCode: String = "erp-monthly",
    val currentPeriodEnd: String? = null,
)
