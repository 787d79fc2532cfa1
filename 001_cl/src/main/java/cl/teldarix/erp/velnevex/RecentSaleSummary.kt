/*
 * Holds one recent sale as a serializable record with money in cents, and derives a printable
 * barcode from document type and folio plus a tax figure from the two totals.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but id has a default, so JSON missing those keys still decodes; the salesperson is
 * read from the attendedBy key.
 */
@Serializable
data class RecentSaleSummary(
    val id: String,
    val siteName: String = "Negocio",
    val customerName: String = "",
    val status: String = "",
    val source: String = "",
    val channel: String = "",
    val orderNumber: String = "",
    val saleDocumentId: String = "",
    val paymentMethod: String = "",
    @SerialName("attendedBy")
    val salespersonName: String = "",
    val itemCount: Int = 0,
    val totalCents: Long = 0,
    val createdAt: String? = null,
    val documentType: String = "",
    val folio: Long = 0,
    val subtotalCents: Long = 0,
    val grandTotalCents: Long = 0,
    val taxAmountCents: Long = 0,
    val discountAmountCents: Long = 0,
    val items: List<SaleDetailItem> = emptyList()
) {
    // "PYM" + first three letters of the document type (default "BOL") + folio padded to six digits
    val saleBarcode: String
        get() {
            // An unset folio of zero yields an empty barcode.
            if (folio <= 0) return ""
            val typeCode = documentType.take(3).uppercase().ifBlank { "BOL" }
            // For documentType "factura" and folio 42 this gives "PYMFAC000042"; padStart never
            // cuts longer folios.
            return "PYM${typeCode}${folio.toString().padStart(6, '0')}"
        }

    /**
     * Computed from totalCents minus subtotalCents, independent of taxAmountCents.
     */
    val taxCents: Long
        get() = totalCents - subtotalCents
}
