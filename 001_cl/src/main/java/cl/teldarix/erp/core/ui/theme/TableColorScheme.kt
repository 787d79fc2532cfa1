package cl.teldarix.erp.core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Sistema de colores específico para el plano de mesas.
 */
class TableColorScheme(
    val available: Color,
    val availableBg: Color,
    val occupied: Color,
    val occupiedBg: Color,
    val reserved: Color,
    val reservedBg: Color,
    val selected: Color,
    val selectedBg: Color
)
