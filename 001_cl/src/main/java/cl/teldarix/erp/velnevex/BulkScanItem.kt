/*
 * Holds one scanned product as a kotlinx-serializable record: its identity, prices in integer
 * cents, stock and quantity as Doubles so fractions fit, packaging and bulk-weight settings,
 * optional links to another inventory item, and per-row flags such as status and expanded.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an entry decoded without some keys still builds, with quantity
 * 1.0, unitsPerPack and packsPerCase 1, and status "found".
 */
@Serializable
data class BulkScanItem(
    val barcode: String = "",
    val inventoryItemId: String = "",
    val name: String = "",
    val brand: String = "",
    val category: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val sku: String = "",
    val unit: String = "unidad",
    val costCents: Long = 0,
    val priceCents: Long = 0,
    val minimumStock: Double = 0.0,
    val quantity: Double = 1.0,
    val detailsEdited: Boolean = false,
    val wholesalePriceCents: Long = 0,
    val wholesaleMinQty: Int = 0,
    // Kind de inventario + contenido por envase.
    val inventoryKind: String = "UNIT",
    val contentUnit: String = "unidad",
    val contentPerUnit: Double = 0.0,
    // Estructura del envase real (caja→paquetes→sub-paquetes).
    val unitsPerPack: Int = 1,
    val packsPerCase: Int = 1,
    val allowsLooseFraction: Boolean = false,
    // Producto por peso/volumen (granel).
    val isWeighted: Boolean = false,
    val weightUnit: String = "kg",
    val packages: List<PackagePresentation> = emptyList(),
    val linkedInventoryItemId: String = "",
    val linkedItemQuantity: Double = 1.0,
    val status: String = "found",
    val expanded: Boolean = false,
    val localImagePath: String = "",
)
