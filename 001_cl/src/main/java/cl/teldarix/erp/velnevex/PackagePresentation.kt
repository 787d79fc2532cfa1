package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Presentación alternativa de un producto (caja de 6, pallet, etc).
 */
@Serializable
data class PackagePresentation(
    val label: String = "",
    val quantity: Double = 1.0,
    val barcode: String = "",
    val priceCents: Long = 0
)
