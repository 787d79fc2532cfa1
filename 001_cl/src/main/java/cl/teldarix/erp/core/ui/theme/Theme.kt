/*
 * Holds the app's light Material color scheme and the table-plan palette as private single
 * instances, and exposes them through top-level read-only properties. brandColors builds a new
 * BrandColorScheme on every read, mixing fixed colors with AppColors values. The four gray and
 * orange shortcuts hold no value of their own and read AppColors each time.
 */
package cl.teldarix.erp.core.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Roles not passed here keep the defaults of lightColorScheme.
 */
private val ErpColors = lightColorScheme(
    primary = Color(0xFF285945),
    onPrimary = Color.White,
    secondary = Color(0xFFFF6B00),
    onSecondary = Color.White,
    background = Color(0xFFF5F1EA),
    onBackground = Color(0xFF17333B),
    surface = Color.White,
    onSurface = Color(0xFF16212B),
    error = Color(0xFFC62828),
    surfaceVariant = Color(0xFFF1EADF),
    onSurfaceVariant = Color(0xFF52616C),
)

// ── Table color scheme ───────────────────────────────────────────────────────

private val TableColors = TableColorScheme(
    available = Color(0xFF285945),     // Green
    availableBg = Color(0xFFE8F5E9),
    occupied = Color(0xFFD84315),     // Deep orange
    occupiedBg = Color(0xFFFBE9E7),
    reserved = Color(0xFF1565C0),       // Blue
    reservedBg = Color(0xFFE3F2FD),
    selected = Color(0xFF6D4C41),      // Brown
    selectedBg = Color(0xFFEFEBE9)
)

// ── Public accessors ────────────────────────────────────────────────────────

val erpColors: ColorScheme get() = ErpColors

// ── Brand colors (accesibles desde cualquier composable) ──────────────────────

val brandColors: BrandColorScheme
    get() = BrandColorScheme(
        sidebarBg = Color(0xFF17333B),
        sidebarText = Color(0xFFF1EADF),
        sidebarAccent = AppColors.accent,
        sidebarMuted = AppColors.textSecondary,
        brandGold = Color(0xFFEBBC63),
        brandDark = Color(0xFF17333B),
        success = Color(0xFF285945),
        warning = Color(0xFFE65100),
        error = Color(0xFFC62828)
    )

/**
 * Returns the same TableColorScheme instance on every read, unlike brandColors.
 */
val tableColors: TableColorScheme get() = TableColors

/**
 * The type is inferred from the AppColors property it returns.
 */
val accentOrange get() = AppColors.accent
val darkGray get() = AppColors.textPrimary
val mediumGray get() = AppColors.textSecondary
val lightGray get() = AppColors.border
