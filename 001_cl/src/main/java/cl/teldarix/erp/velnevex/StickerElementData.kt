/*
 * Holds one element's kind, label, value, position, size and text styling as a serializable
 * record.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits any field still succeeds.
 */
@Serializable
data class StickerElementData(
    val type: String = "",
    val label: String = "",
    val value: String = "",
    val x: Double = 0.0,
    val y: Double = 0.0,
    val width: Double = 80.0,
    val height: Double = 10.0,
    val fontSize: Int = 11,
    val fontWeight: String = "normal",
    val visible: Boolean = true,
    val color: String = "#16212b",
    val backgroundColor: String = "transparent",
    val textAlign: String = "left"
)
