/*
 * Gives each reservation state its Spanish label, background, text and accent colours, icon, and
 * the string the API uses for it. fromApi maps an API string back to a state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import cl.teldarix.erp.core.ui.theme.AppColors

enum class ReservationStatus(val label: String, val bgColor: Color, val textColor: Color, val accentColor: Color, val apiValue: String, val icon: ImageVector) {
    PENDING(label = "Pendiente", bgColor = Color(0xFFFFF8E1), textColor = Color(0xFFF57F17), accentColor = Color(0xFFFFB300), apiValue = "PENDING", icon = Icons.Default.Schedule),
    CONFIRMED(label = "Confirmada", bgColor = Color(0xFFE8F5E9), textColor = Color(0xFF2E7D32), accentColor = Color(0xFF4CAF50), apiValue = "CONFIRMED", icon = Icons.Default.CheckCircle),
    IN_PROGRESS(label = "En curso", bgColor = Color(0xFFE3F2FD), textColor = Color(0xFF1565C0), accentColor = Color(0xFF2196F3), apiValue = "IN_PROGRESS", icon = Icons.Default.PlayArrow),
    COMPLETED(label = "Completada", bgColor = Color(0xFFF3E5F5), textColor = Color(0xFF7B1FA2), accentColor = Color(0xFF9C27B0), apiValue = "COMPLETED", icon = Icons.Default.DoneAll),
    CANCELLED(label = "Cancelada", bgColor = Color(0xFFFFEBEE), textColor = Color(0xFFC62828), accentColor = Color(0xFFEF5350), apiValue = "CANCELLED", icon = Icons.Default.Cancel),
    /**
     * Unlike the other entries, the background here comes from the shared theme rather than a
     * literal colour.
     */
    NO_SHOW(label = "No asistió", bgColor = AppColors.surfaceAlt, textColor = Color(0xFFE65100), accentColor = Color(0xFFFF9800), apiValue = "NO_SHOW", icon = Icons.Default.PersonOff);

    companion object {
        /**
         * The match is exact and case-sensitive, so "confirmed", an empty string or any unknown
         * value all yield PENDING instead of failing.
         */
        fun fromApi(v: String) = entries.firstOrNull { it.apiValue == v } ?: PENDING
    }
}
