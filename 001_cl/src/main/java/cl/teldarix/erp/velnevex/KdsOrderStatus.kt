/*
 * Ties each kitchen order state to a display label, a text color, a background color and the
 * status string used on the server side.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color

import cl.teldarix.erp.core.ui.theme.AppColors

internal enum class KdsOrderStatus(
    val label: String,
    val color: Color,
    val bgColor: Color,
    val serverStatus: String,
) {
    /**
     * Only PENDIENTE and ENTREGADO reuse the theme's surface background; the other two entries set
     * their own background colors.
     */
    PENDIENTE("Pendiente",  Color(0xFFE65100), AppColors.surfaceAlt,     "PENDING"),
    PREPARANDO("Preparando", Color(0xFF1565C0), Color(0xFFE3F2FD),         "IN_PROGRESS"),
    LISTO("Listo",        Color(0xFF2E7D32), Color(0xFFE8F5E9),         "READY"),
    ENTREGADO("Entregado",  Color(0xFF616161), AppColors.surfaceAlt,     "FULFILLED"),
}
