package cl.teldarix.erp.velnevex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Representa un elemento colocado dentro del sticker.
 *
 * x, y         — posición top-left del elemento.
 * width/height — ancho/alto acotado del elemento.
 */
class StickerElement(
    val id           : Int,
    val type         : StickerElementType,
    text             : String  = "",
    x                : Float   = 0f,
    y                : Float   = 0f,
    fontSize         : Int     = 20,
    width            : Float   = 120f,
    height           : Float   = 30f,
    showText         : Boolean = true,
    rotation         : Int     = 0,
    bold             : Boolean = false,
) {
    /**
     * Each property is Compose state, so composables that read it recompose on assignment;
     * constructor parameters only seed the starting values.
     */
    var text     by mutableStateOf(text)
    var x        by mutableStateOf(x)
    var y        by mutableStateOf(y)
    var fontSize by mutableStateOf(fontSize)
    var width    by mutableStateOf(width)
    var height   by mutableStateOf(height)
    /** Permite mostrar u ocultar el texto del contenido. */
    var showText by mutableStateOf(showText)

    /** true si el punto (px, py) toca el bounding box del elemento. */
    fun contains(px: Float, py: Float) = px in x..(x + width) && py in y..(y + height)

    /**
     * Keeps id and type; omitted arguments take current values. The copy gets its own state
     * holders, so later edits to either element don't reach the other.
     */
    fun copyTo(
        text     : String  = this.text,
        x        : Float   = this.x,
        y        : Float   = this.y,
        fontSize : Int     = this.fontSize,
        width    : Float   = this.width,
        height   : Float   = this.height,
        showText : Boolean = this.showText,
    ) = StickerElement(id, type, text, x, y, fontSize, width, height, showText)
}
