/*
 * Holds one promotion's terms as a flat, serializable record: the discount amount, buy-get and
 * bundle quantities, minimum purchase, the products and categories it applies to, dates, and use
 * counts.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so the generated serializer fills any missing field when decoding.
 */
@Serializable
data class PromotionSummary(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val type: String = "PERCENT",
    val valueCents: Long = 0L,
    val percentOff: Double = 0.0,
    val discountBase: String = "SALE",
    val paymentMethodDiscounts: List<PromotionPaymentDiscountSummary> = emptyList(),
    val buyQty: Int = 0,
    val getQty: Int = 0,
    val bundleSize: Int = 0,
    val bundlePriceCents: Long = 0L,
    val minPurchaseCents: Long = 0L,
    val applicableProducts: List<ApplicableProduct> = emptyList(),
    val applicableCategories: List<String> = emptyList(),
    val startDate: String = "",
    val endDate: String = "",
    val isActive: Boolean = true,
    val maxUses: Int = 0,
    val usedCount: Int = 0,
)
