package cl.teldarix.erp.core.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cl.teldarix.erp.velnevex.SessionManager

/**
 * Estado de Compose de la apariencia elegida por el usuario. Se mantiene en memoria y
 * se carga y guarda mediante SessionManager.
 */
object UiThemeState {
    var themeId: AppThemeId by mutableStateOf(AppThemeId.DEFAULT)
    var textSize: UiScaleLevel by mutableStateOf(UiScaleLevel.NORMAL)
    var iconSize: UiScaleLevel by mutableStateOf(UiScaleLevel.NORMAL)

    private var loaded = false

    val palette: AppPalette get() = paletteFor(themeId)

    /** Carga una sola vez desde SessionManager. */
    fun ensureLoaded() {
        // The flag is set before reading, so later calls never reload, even if the read fails.
        if (loaded) return
        loaded = true
        val raw = SessionManager.getUiPreferences()
        if (raw.isBlank()) return
        val parts = raw.split('|')
        // Each field falls back on its own: "X|LARGE" gives the default theme, LARGE text and
        // NORMAL icons.
        themeId = AppThemeId.entries.firstOrNull { it.name == parts.getOrNull(0) } ?: AppThemeId.DEFAULT
        textSize = UiScaleLevel.entries.firstOrNull { it.name == parts.getOrNull(1) } ?: UiScaleLevel.NORMAL
        iconSize = UiScaleLevel.entries.firstOrNull { it.name == parts.getOrNull(2) } ?: UiScaleLevel.NORMAL
    }

    fun persist() {
        // The order must match ensureLoaded: theme, text, icon.
        SessionManager.saveUiPreferences("${themeId.name}|${textSize.name}|${iconSize.name}")
    }
}
