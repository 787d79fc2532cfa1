package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class PreparedProductExtra(
    val name: String = "",
    val linkedInventoryItemId: String = "",
    val linkedProductName: String = "",
    val quantity: Double = 1.0,
    val unit: String = "unidad",
    val priceCents: Long = 0L,
    val notes: String = "",
)
