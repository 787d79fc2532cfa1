/*
 * Carries one finance entry as a kotlinx.serialization record; every property has a default, so
 * input missing fields still decodes.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Amounts are whole cents in a Long, and status falls back to REGISTERED when absent.
 */
@Serializable
data class FinanceEntrySummary(
    val id: String = "",
    val title: String = "",
    val category: String = "",
    val note: String = "",
    val amountCents: Long = 0L,
    val type: String = "",
    val createdAt: String? = null,
    val occurredOn: String? = null,
    val status: String = "REGISTERED",
    val isPurchase: Boolean = false,
    val paymentMethod: String = "",
    val workdaySessionId: String? = null,
    val saleDocumentId: String? = null
)
