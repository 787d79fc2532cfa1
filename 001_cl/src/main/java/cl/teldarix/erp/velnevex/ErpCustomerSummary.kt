/*
 * Serializable customer summary in which every field has a default, so decoding tolerates missing
 * keys; spending is stored as whole cents in a Long.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpCustomerSummary(
    val id: String = "",
    val name: String = "",
    val rut: String = "",
    val email: String = "",
    val phone: String = "",
    val purchasesCount: Int = 0,
    val totalSpentCents: Long = 0L,
    val loyaltyPoints: Int = 0,
    val lastPurchaseAt: String? = null,
    val notes: String = "",
    val status: String = "ACTIVE",
)
