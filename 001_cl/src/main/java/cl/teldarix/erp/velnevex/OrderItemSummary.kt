/*
 * Carries one item's product name, quantity, cent prices, option text, references and selling
 * units as a serializable value, and derives whether the item is sold by weight.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that omits any of them still decodes.
 */
@Serializable
data class OrderItemSummary(
    val productName: String = "",
    val quantity: Double = 0.0,
    val unitPriceCents: Long = 0,
    val totalPriceCents: Long = 0,
    val optionSummary: String = "",
    val source: String? = null,
    val refId: String? = null,
    val isWeighted: Boolean = false,
    val inventoryKind: String = "UNIT",
    val unit: String = "unidad",
    val weightUnit: String = "kg"
) {
    // Sold by weight, either flagged directly or by its inventory kind.
    val isGranel: Boolean get() = isWeighted || inventoryKind == "WEIGHT"
}
