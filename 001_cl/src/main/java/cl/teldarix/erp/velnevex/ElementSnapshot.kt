/*
 * Immutable value holding one sticker element's type, text, position, size, font size and text
 * visibility.
 */
package cl.teldarix.erp.velnevex

data class ElementSnapshot(
    val id: Int,
    val type: StickerElementType,
    val text: String,
    val x: Float,
    val y: Float,
    val fontSize: Int,
    val width: Float,
    val height: Float,
    val showText: Boolean
)
