package cl.teldarix.erp.core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Sistema de colores extendido para la marca.
 * Complementa el ColorScheme de MaterialTheme con colores específicos de la app.
 */
class BrandColorScheme(
    val sidebarBg: Color,
    val sidebarText: Color,
    val sidebarAccent: Color,
    val sidebarMuted: Color,
    val brandGold: Color,
    val brandDark: Color,
    val success: Color,
    val warning: Color,
    val error: Color
)
