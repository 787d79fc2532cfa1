package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/** Ingrediente configurable para una mise en place o producto semielaborado */
@Serializable
data class PreparedProductIngredient(
    val inventoryItemId: String = "",
    val inventoryItemName: String = "",
    val inventoryItemUnit: String = "",
    val usageUnit: String = "",
    val quantity: Double = 0.0,
    val wastePercent: Double = 0.0,
    val optional: Boolean = false,
    val optionalPriceCents: Long = 0L,
    val notes: String = "",
    val currentStock: Double = 0.0,
    val availableBatches: Int = 0,
    val baseRequiredQuantity: Double = 0.0,
    val estimatedCostCents: Long = 0L
)
