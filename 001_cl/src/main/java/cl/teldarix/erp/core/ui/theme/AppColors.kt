package cl.teldarix.erp.core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Accede a la paleta del tema activo desde cualquier pantalla SIN inyección:
 *
 * ```
 * import cl.teldarix.erp.core.ui.theme.AppColors
 *
 * Card(colors = CardDefaults.cardColors(containerColor = AppColors.surface)) {
 *     Text("Hola", color = AppColors.textPrimary)
 * }
 * ```
 *
 * Lee la paleta directamente de [UiThemeState], así que NO depende de un
 * CompositionLocal.
 */
object AppColors {
    /**
     * Every getter reads UiThemeState.palette on each access, so these values are never cached
     * here and always reflect whichever palette UiThemeState currently holds.
     */
    val background: Color get() = UiThemeState.palette.background
    val surface: Color get() = UiThemeState.palette.surface
    val surfaceAlt: Color get() = UiThemeState.palette.surfaceAlt
    val textPrimary: Color get() = UiThemeState.palette.textPrimary
    val textSecondary: Color get() = UiThemeState.palette.textSecondary
    val accent: Color get() = UiThemeState.palette.accent
    val accentDark: Color get() = UiThemeState.palette.accentDark
    val border: Color get() = UiThemeState.palette.border

    // Capitalised names some screens use for the same palette entries.
    @get:JvmName("getPrimaryAlias") val Primary: Color get() = accent
    @get:JvmName("getBorderAlias") val Border: Color get() = border
    @get:JvmName("getSurfaceAlias") val Surface: Color get() = surface
    @get:JvmName("getSurfaceAltAlias") val SurfaceAlt: Color get() = surfaceAlt
    @get:JvmName("getTextSecondaryAlias") val TextSecondary: Color get() = textSecondary

    // Names other screens read: the accent, state colours from brandColors, and lighter borders.
    val primary: Color get() = accent
    val primaryLite: Color get() = accent.copy(alpha = 0.12f)
    val accentLink: Color get() = accent
    val danger: Color get() = brandColors.error
    val success: Color get() = brandColors.success
    val warning: Color get() = brandColors.warning
    val divider: Color get() = border
    val borderLight: Color get() = border.copy(alpha = 0.5f)
    val textMuted: Color get() = textSecondary
}
