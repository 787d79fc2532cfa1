/*
 * Holds a serializable snapshot of one inventory item: its catalog identity, stock levels, prices
 * in cents, unit and packaging data, and linked item references, plus a computed flag for items
 * sold in bulk.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every constructor property has a default, so kotlinx.serialization can decode input that leaves
 * out any field. Prices are whole cents in Long. The isGranel getter has no backing field, so it
 * is not serialized. For example, isWeighted false with inventoryKind "WEIGHT" still gives true.
 */
@Serializable
data class InventoryItemSummary(
    val id: String = "",
    val linkedSiteId: String? = null,
    val siteName: String = "Sin vinculo",
    val name: String = "",
    val productName: String = "",
    val productId: String = "",
    val brand: String = "",
    val category: String = "",
    val categoryName: String = "",
    val subcategory: String = "",
    val sku: String = "",
    val barcode: String = "",
    val normalizedBarcode: String = "",
    val stock: Double = 0.0,
    val minimumStock: Double = 0.0,
    val minStock: Double = 0.0,
    val unit: String = "unidad",
    val costCents: Long = 0L,
    val priceCents: Long = 0L,
    val wholesalePriceCents: Long = 0L,
    val wholesaleMinQty: Int = 0,
    val status: String = "ACTIVE",
    val imageUrl: String = "",
    val localImagePath: String = "",
    val optionSummary: String = "",
    val trackInventory: Boolean = true,
    val isWeighted: Boolean = false,
    val inventoryKind: String = "UNIT",
    val weightUnit: String = "kg",
    val unitsPerPack: Int = 1,
    val packsPerCase: Int = 1,
    val contentUnit: String = "unidad",
    val contentPerUnit: Double = 0.0,
    val allowsLooseFraction: Boolean = false,
    val packages: List<PackagePresentation> = emptyList(),
    val linkedInventoryItemId: String? = null,
    val linkedItemQuantity: Double = 1.0,
    val packageQuantity: Double = 0.0
) {
    // Sold by weight: either flagged as weighted or tracked with the WEIGHT inventory kind.
    val isGranel: Boolean get() = isWeighted || inventoryKind == "WEIGHT"
}
