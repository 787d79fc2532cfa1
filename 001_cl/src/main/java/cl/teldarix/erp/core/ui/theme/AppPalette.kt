package cl.teldarix.erp.core.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Paleta resuelta que consumen las pantallas:
 * superficies, textos y acentos derivados del tema activo.
 */
data class AppPalette(
    val scheme: ColorScheme,
    val background: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val accentDark: Color,
    val border: Color,
)
