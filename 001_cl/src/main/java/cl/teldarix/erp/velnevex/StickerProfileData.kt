/*
 * Describes a serializable sticker layout: millimetre dimensions, grid size and its element list.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Defaults on every field let decoding skip absent keys.
 */
@Serializable
data class StickerProfileData(
    val id: String = "",
    val name: String = "",
    val widthMm: Int = 100,
    val heightMm: Int = 150,
    val gridSize: Int = 5,
    val elements: List<StickerElementData> = emptyList(),
    val createdAt: String = ""
)
