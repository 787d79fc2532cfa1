/*
 * Holds one order decoded with kotlinx.serialization, where every field but id has a default so
 * payloads missing keys still decode, and derives a display total from its items.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit SerialName on attendedBy pins its wire key, so renaming that property keeps the
 * JSON key unchanged.
 */
@Serializable
data class OrderSummary(
    val id: String,
    val siteId: String = "",
    val siteName: String = "",
    val siteSlug: String = "",
    val templateKey: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val shippingAddress: String = "",
    val notes: String = "",
    val source: String = "",
    val channel: String = "",
    val orderNumber: String = "",
    val saleDocumentId: String = "",
    val paymentMethod: String = "",
    @SerialName("attendedBy")
    val attendedBy: String = "",
    val status: String = "",
    val subtotalCents: Long = 0,
    val totalCents: Long = 0,
    val createdAt: String? = null,
    val items: List<OrderItemSummary> = emptyList()
) {
    // Falls back to the sum of the item totals when no order total is set.
    val displayTotalCents: Long
        get() {
            val itemsTotal = items.sumOf { item -> item.totalPriceCents }
            // A total of 0 with items summing to 1500 gives 1500, a total of 1200 wins over items
            // summing to 1500, and with no items the stored total is returned.
            return if (totalCents <= 0L && itemsTotal > 0L) itemsTotal else totalCents
        }
}
