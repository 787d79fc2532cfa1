/*
 * Serializable placement of one decor item; every field has a default, so input lacking keys still
 * decodes.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class DecorItemDto(
    val id: String = "",
    val type: String = "SOFA",
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val rotation: Int = 0,
    val label: String = "",
    val zone: String = "",
)
