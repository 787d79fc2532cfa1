/*
 * Serializable record of one allowed item; defaults make every field optional when decoding.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ColacionAllowedItem(
    val source: String = "inventory",
    val itemId: String = "",
    val unit: String = "unidad",
    val quantity: Double = 1.0,
    val notes: String = ""
)
