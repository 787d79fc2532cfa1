package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color

/**
 * Estilo visual de cada [ZoneAreaKind] en el editor: color de relleno, borde, si lleva
 * trama diagonal y el color de su etiqueta.
 */
internal data class ZoneAreaStyle(val fill: Color, val border: Color, val hatch: Boolean, val labelColor: Color)
