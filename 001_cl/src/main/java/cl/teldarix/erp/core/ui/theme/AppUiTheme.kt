/*
 * Turns a theme id into hard-coded colours and pushes the active theme down the Compose tree.
 * paletteFor builds an AppPalette whose Material ColorScheme and flat fields mostly repeat the
 * same values, so editing a colour usually means editing both. ProvideAppUiTheme reads
 * UiThemeState and supplies three locals: a Density whose font scale includes the chosen text
 * size, the palette, and the icon scale. Screens below it read LocalAppPalette and
 * LocalAppIconScale, and sp-sized text follows the adjusted density automatically.
 */
package cl.teldarix.erp.core.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/** Construye la paleta cableada de un tema. */
internal fun paletteFor(theme: AppThemeId): AppPalette = when (theme) {
    // The when has no else branch, so a new AppThemeId entry will not compile until it gets a
    // palette here. In this theme accent equals scheme.primary and accentDark equals
    // scheme.secondary. Border differs from scheme.outline, so those two are edited separately.
    AppThemeId.DEFAULT -> AppPalette(
        scheme = lightColorScheme(
            primary = Color(0xFFBB4D00),
            onPrimary = Color.White,
            secondary = Color(0xFF843800),
            onSecondary = Color.White,
            tertiary = Color(0xFF1F7A8C),
            background = Color(0xFFF7F1E4),
            onBackground = Color(0xFF1B1915),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF1B1915),
            surfaceVariant = Color(0xFFECE2CF),
            onSurfaceVariant = Color(0xFF6F6355),
            outline = Color(0xFFBDBDBD),
        ),
        background = Color(0xFFF7F1E4),
        surface = Color(0xFFFFFFFF),
        surfaceAlt = Color(0xFFECE2CF),
        textPrimary = Color(0xFF1B1915),
        textSecondary = Color(0xFF6F6355),
        accent = Color(0xFFBB4D00),
        accentDark = Color(0xFF843800),
        border = Color(0xFFD8D2C4),
    )

    // This is the only theme built on darkColorScheme. Unlike most light themes, its accentDark
    // does not match scheme.secondary, so changing one leaves the other as it is.
    AppThemeId.DARK -> AppPalette(
        scheme = darkColorScheme(
            primary = Color(0xFFFF8A3D),
            onPrimary = Color(0xFF201204),
            secondary = Color(0xFFFFB38A),
            onSecondary = Color(0xFF201204),
            tertiary = Color(0xFF6EC6DD),
            background = Color(0xFF12161C),
            onBackground = Color(0xFFE7EDF3),
            surface = Color(0xFF1B2129),
            onSurface = Color(0xFFE7EDF3),
            surfaceVariant = Color(0xFF273140),
            onSurfaceVariant = Color(0xFF9FB0BF),
            outline = Color(0xFF3A4653),
        ),
        background = Color(0xFF12161C),
        surface = Color(0xFF1B2129),
        surfaceAlt = Color(0xFF273140),
        textPrimary = Color(0xFFE7EDF3),
        textSecondary = Color(0xFF9FB0BF),
        accent = Color(0xFFFF8A3D),
        accentDark = Color(0xFFE06F22),
        border = Color(0xFF323D4A),
    )

    // Same layout as DEFAULT: surfaceAlt mirrors surfaceVariant and textSecondary mirrors
    // onSurfaceVariant.
    AppThemeId.SKY -> AppPalette(
        scheme = lightColorScheme(
            primary = Color(0xFF0F86B8),
            onPrimary = Color.White,
            secondary = Color(0xFF0E6A91),
            onSecondary = Color.White,
            tertiary = Color(0xFF3AA76D),
            background = Color(0xFFEFF7FC),
            onBackground = Color(0xFF103044),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF103044),
            surfaceVariant = Color(0xFFDCECF6),
            onSurfaceVariant = Color(0xFF4C6B7D),
            outline = Color(0xFFB9D2E0),
        ),
        background = Color(0xFFEFF7FC),
        surface = Color(0xFFFFFFFF),
        surfaceAlt = Color(0xFFDCECF6),
        textPrimary = Color(0xFF103044),
        textSecondary = Color(0xFF4C6B7D),
        accent = Color(0xFF0F86B8),
        accentDark = Color(0xFF0E6A91),
        border = Color(0xFFC6DCEA),
    )

    // Here accentDark also differs from scheme.secondary, so the two must be changed
    // independently.
    AppThemeId.NATURAL -> AppPalette(
        scheme = lightColorScheme(
            primary = Color(0xFF3F7D2C),
            onPrimary = Color.White,
            secondary = Color(0xFF5B9147),
            onSecondary = Color.White,
            tertiary = Color(0xFF8A6D3B),
            background = Color(0xFFF1F6ED),
            onBackground = Color(0xFF23301E),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF23301E),
            surfaceVariant = Color(0xFFDFE9D8),
            onSurfaceVariant = Color(0xFF567050),
            outline = Color(0xFFC3D4BA),
        ),
        background = Color(0xFFF1F6ED),
        surface = Color(0xFFFFFFFF),
        surfaceAlt = Color(0xFFDFE9D8),
        textPrimary = Color(0xFF23301E),
        textSecondary = Color(0xFF567050),
        accent = Color(0xFF3F7D2C),
        accentDark = Color(0xFF2F6220),
        border = Color(0xFFCFDCC6),
    )

    // A light scheme where accent and accentDark repeat scheme.primary and scheme.secondary
    // exactly.
    AppThemeId.SILVER -> AppPalette(
        scheme = lightColorScheme(
            primary = Color(0xFF5C6670),
            onPrimary = Color.White,
            secondary = Color(0xFF454E57),
            onSecondary = Color.White,
            tertiary = Color(0xFF7C8894),
            background = Color(0xFFF4F5F7),
            onBackground = Color(0xFF2E3237),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF2E3237),
            surfaceVariant = Color(0xFFE7E9EC),
            onSurfaceVariant = Color(0xFF667079),
            outline = Color(0xFFCCD0D5),
        ),
        background = Color(0xFFF4F5F7),
        surface = Color(0xFFFFFFFF),
        surfaceAlt = Color(0xFFE7E9EC),
        textPrimary = Color(0xFF2E3237),
        textSecondary = Color(0xFF667079),
        accent = Color(0xFF5C6670),
        accentDark = Color(0xFF454E57),
        border = Color(0xFFD7DADE),
    )
}

/** Paleta provista por [ProvideAppUiTheme]; por defecto, la del tema DEFAULT. */
val LocalAppPalette = staticCompositionLocalOf { paletteFor(AppThemeId.DEFAULT) }

/** Factor de tamaño de íconos del tema activo; 1 por defecto. */
val LocalAppIconScale = staticCompositionLocalOf { 1f }

/**
 * Carga el estado global y provee la Density con la escala de texto, la
 * paleta y la escala de íconos para todo el árbol.
 */
@Composable
fun ProvideAppUiTheme(content: @Composable () -> Unit) {
    // Runs before any UiThemeState property is read, so palette, textSize and iconSize below
    // reflect whatever it prepares rather than earlier values.
    UiThemeState.ensureLoaded()
    // Read once here. This value is what LocalAppPalette hands to the whole subtree for this
    // composition.
    val palette = UiThemeState.palette
    // Captured from the enclosing provider so that only the font scale changes. Dp-based sizes
    // keep the device density.
    val baseDensity = LocalDensity.current
    // The font scale is multiplied, not replaced. With a system fontScale of 1.1 and a factor of
    // 1.2 the result is 1.32, so 10.sp text draws like 13.2.sp. Because these locals are static,
    // providing a new value recomposes everything inside content.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = baseDensity.density,
            fontScale = baseDensity.fontScale * UiThemeState.textSize.factor,
        ),
        LocalAppPalette provides palette,
        LocalAppIconScale provides UiThemeState.iconSize.factor,
    ) {
        // Everything composed here sees the scaled density, the palette and the icon factor. Code
        // outside this call gets the defaults declared above.
        content()
    }
}
