/*
 * Fixed set of six stages, each carrying a display label plus a text color and a background color
 * for Compose UI.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color

import cl.teldarix.erp.core.ui.theme.AppColors

enum class CrmStage(
    val label: String,
    val color: Color,
    val bgColor: Color,
) {
    LEAD("Lead", AppColors.textSecondary, AppColors.surfaceAlt),
    CONTACTADO("Contactado", Color(0xFF1565C0), Color(0xFFE3F2FD)),
    /**
     * Uses the same AppColors.surfaceAlt background as LEAD, so these two stages differ only by
     * label and text color.
     */
    PROPUESTA("Propuesta", Color(0xFFE65100), AppColors.surfaceAlt),
    NEGOCIACION("Negociacion", Color(0xFF7B1FA2), Color(0xFFF3E5F5)),
    GANADO("Ganado", Color(0xFF2E7D32), Color(0xFFE8F5E9)),
    PERDIDO("Perdido", Color(0xFFC62828), Color(0xFFFFEBEE)),
}
