/*
 * Holds the fields for creating an item as one kotlinx-serializable value, with money amounts kept
 * as whole cents in Long and package details carried as JSON text.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding JSON that leaves out a key uses that default instead
 * of failing; a payload with only name set gets unitsPerPack 1 and packagesJson "[]".
 */
@Serializable
data class OfflineCreateItemPayload(
    val businessId: String = "",
    val name: String = "",
    val barcode: String = "",
    val sku: String = "",
    val category: String = "",
    val subcategory: String = "",
    val brand: String = "",
    val description: String = "",
    val priceCents: Long = 0L,
    val costCents: Long = 0L,
    val wholesalePriceCents: Long = 0L,
    val wholesaleMinQty: Int = 0,
    val stock: Double = 0.0,
    val minimumStock: Double = 0.0,
    val unit: String = "unidad",
    val inventoryKind: String = "UNIT",
    val contentUnit: String = "unidad",
    val contentPerUnit: Double = 0.0,
    val unitsPerPack: Int = 1,
    val packsPerCase: Int = 1,
    val allowsLooseFraction: Boolean = false,
    val isWeighted: Boolean = false,
    val weightUnit: String = "kg",
    val linkedInventoryItemId: String = "",
    val linkedItemQuantity: Double = 1.0,
    val packagesJson: String = "[]",
    val imageFile: String = "",
    val clientOpId: String = ""
)
