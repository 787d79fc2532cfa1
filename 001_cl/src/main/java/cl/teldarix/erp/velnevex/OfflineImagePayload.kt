package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty values. imageFile is the path of the
 * queued image text.
 */
@Serializable
data class OfflineImagePayload(
    val businessId: String = "",
    val imageFile: String = "",
    val itemId: String = "",
    val barcode: String = "",
    val sku: String = "",
    val name: String = "",
    val brand: String = "",
    val category: String = "",
)
