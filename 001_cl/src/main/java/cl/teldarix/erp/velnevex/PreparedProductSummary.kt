/*
 * Holds one serializable record of a prepared product: its identifiers, descriptive text, prices
 * and costs as Long values, counts, timestamps as optional strings, and nested lists of
 * ingredients and extras along with the selected index lists.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats missing keys as optional, and an
 * empty constructor call yields blank strings, zero amounts, empty lists, saleUnit "porcion",
 * yieldAmount 1 and status "ACTIVE".
 */
@Serializable
data class PreparedProductSummary(
    val id: String = "",
    val linkedBusinessId: String = "",
    val name: String = "",
    val category: String = "",
    val subcategory: String = "",
    val description: String = "",
    val saleUnit: String = "porcion",
    val yieldAmount: Int = 1,
    val salePriceCents: Long = 0L,
    val wholesalePriceCents: Long = 0L,
    val wholesaleMinQty: Int = 0,
    val prepTimeMinutes: Int = 0,
    val status: String = "ACTIVE",
    val imageUrl: String = "",
    val tags: List<String> = emptyList(),
    val lastProducedAt: String? = null,
    val estimatedCostCents: Long = 0L,
    val estimatedMarginCents: Long = 0L,
    val availableBatches: Int = 0,
    val ingredients: List<PreparedProductIngredient> = emptyList(),
    val extras: List<PreparedProductExtra> = emptyList(),
    val selectedOptionalIngredientIndexes: List<Int> = emptyList(),
    val selectedExtraIndexes: List<Int> = emptyList(),
    val selectedOptionsSummary: String = "",
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
