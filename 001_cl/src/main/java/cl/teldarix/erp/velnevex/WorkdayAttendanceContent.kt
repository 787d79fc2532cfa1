/*
 * Builds the Compose content for one attendance row of a workday: an initial-letter avatar with
 * the name and role on the left, and entry time, exit time and worked time on the right. The
 * function returns a composable lambda instead of drawing directly, so a caller can keep it and
 * invoke it inside its own list or card. Colours depend on the attendance status and on the theme
 * read from UiThemeState when the lambda composes.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

/**
 * The attendance is captured once when the lambda is created, so a changed record needs a new call
 * to show up.
 */
internal fun workdayAttendanceItemContent(
    attendance: WorkdayDetailAttendance,
): @Composable () -> Unit = @Composable {
    // SpaceBetween pushes the identity group to the left edge and the time column to the right
    // edge of the full-width row.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the exact status "CHECKED_IN" gets the green-tinted light fill; any other
            // value, including unknown ones, gets the grey fill, and in the dark theme both
            // branches use the same fill.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(
                        if (attendance.status == "CHECKED_IN") {
                            if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFE8F5E9)
                        } else {
                            if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFECEFF1)
                        },
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // An empty name has no first character, so the avatar shows "?" instead.
                Text(
                    text =
                        attendance.salespersonName
                            .firstOrNull()
                            ?.uppercase() ?: "?",
                    color =
                        if (attendance.status == "CHECKED_IN") {
                            Color(0xFF285945)
                        } else {
                            AppColors.textSecondary
                        },
                    fontWeight = FontWeight.Bold,
                )
            }
            Column {
                Text(
                    text = attendance.salespersonName,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A blank or whitespace-only role falls back to "Empleado" so the second line
                // never renders empty.
                Text(
                    text =
                        attendance.salespersonRole
                            .ifBlank { "Empleado" },
                    color = AppColors.textSecondary,
                    fontSize = 11.sp,
                )
            }
        }
        Column(
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                text = "Entrada: ${formatIsoToChilean(attendance.checkedInAt)}",
                color = AppColors.textSecondary,
                fontSize = 11.sp,
            )
            // A null checkedOutAt means the shift is still open, so the row shows "En curso" in
            // green instead of an exit time.
            Text(
                text =
                    attendance.checkedOutAt?.let {
                        "Salida: ${formatIsoToChilean(it)}"
                    } ?: "En curso",
                color =
                    if (attendance.checkedOutAt != null) {
                        AppColors.textSecondary
                    } else {
                        Color(0xFF2E7D4A)
                    },
                fontSize = 11.sp,
            )
            // Minutes are split by integer division and remainder, for example 135 becomes "2h
            // 15m".
            Text(
                text = "${attendance.durationMinutes / 60}h ${attendance.durationMinutes % 60}m",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
