/*
 * Holds one promotion's settings as an immutable record that kotlinx.serialization can encode and
 * decode, covering discount amounts, buy-get and bundle quantities, product and category scope,
 * usage counts and date, time and weekday windows.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field fills it from its default
 * instead of failing; money amounts are whole cents in Long, while value and percentOff are
 * Double.
 */
@Serializable
data class Promotion(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val type: PromotionType = PromotionType.PERCENTAGE,
    val value: Double = 0.0,
    val percentOff: Double = 0.0,
    val discountBase: String = "SALE",
    val paymentMethodDiscounts: List<PromotionPaymentDiscountSummary> = emptyList(),
    val valueCents: Long = 0L,
    val buyQty: Int = 0,
    val getQty: Int = 0,
    val bundleSize: Int = 0,
    val bundlePriceCents: Long = 0L,
    val minPurchaseCents: Long = 0L,
    val applicableProductIds: List<String> = emptyList(),
    val applicableProductNames: Map<String, String> = emptyMap(),
    val applicableCategory: String = "",
    val minQuantity: Int = 1,
    val maxUses: Int = 0,
    val currentUses: Int = 0,
    val isActive: Boolean = true,
    val startDate: String = "",
    val endDate: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val daysOfWeek: List<String> = emptyList(),
    val createdBy: String = ""
)
