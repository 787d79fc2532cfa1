/*
 * Holds one order line as a serializable value, with prices as whole cents and chosen options
 * given as index lists.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that omits any key.
 */
@Serializable
data class OrderItemRequest(
    val productName: String = "",
    val quantity: Int = 1,
    val unitPriceCents: Long = 0L,
    val totalPriceCents: Long = 0L,
    val source: String? = null,
    val refId: String? = null,
    val optionalIngredientIndexes: List<Int> = emptyList(),
    val extraIndexes: List<Int> = emptyList(),
    val optionSummary: String = ""
)
