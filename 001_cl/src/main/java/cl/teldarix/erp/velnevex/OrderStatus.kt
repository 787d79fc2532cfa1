/*
 * Pairs each order state with a Spanish label, a background and text colour, and the exact string
 * the API sends, and turns an API string back into a state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color

import cl.teldarix.erp.core.ui.theme.AppColors

// ── Order status config ───────────────────────────────────────────────────────

enum class OrderStatus(
    val label: String,
    val bgColor: Color,
    val textColor: Color,
    val apiValue: String,
) {
    PENDING("Pendiente", AppColors.SurfaceAlt, Color(0xFFE65100), "PENDING"),
    PAID("Pagado", Color(0xFFE3F2FD), Color(0xFF1565C0), "PAID"),
    IN_PROGRESS("En preparación", Color(0xFFF3E5F5), Color(0xFF7B1FA2), "IN_PROGRESS"),
    READY("Listo", Color(0xFFE8F5E9), Color(0xFF2E7D32), "READY"),
    /**
     * READY and FULFILLED share identical colours, so only their labels tell them apart on screen.
     */
    FULFILLED("Entregado", Color(0xFFE8F5E9), Color(0xFF2E7D32), "FULFILLED"),
    CANCELLED("Cancelado", Color(0xFFFFEBEE), Color(0xFFC62828), "CANCELLED");

    /**
     * The match is exact and case-sensitive, so "paid" also becomes PENDING.
     */
    companion object {
        // Unknown API values fall back to PENDING
        fun fromApi(v: String) = entries.firstOrNull { it.apiValue == v } ?: PENDING
    }
}
