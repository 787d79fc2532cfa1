/*
 * Holds one sale record as a serializable data class, with money amounts stored as whole cents in
 * Long fields.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any field,
 * and only createdAt accepts null.
 */
@Serializable
data class WorkdayDetailSale(
    val id: String = "",
    val saleDocumentId: String = "",
    val documentType: String = "",
    val folio: Long = 0,
    val customerName: String = "",
    val paymentMethod: String = "",
    val attendedBy: String = "",
    val status: String = "",
    val totalCents: Long = 0,
    val netCents: Long = 0,
    val taxCents: Long = 0,
    val itemCount: Int = 0,
    val createdAt: String? = null
)
