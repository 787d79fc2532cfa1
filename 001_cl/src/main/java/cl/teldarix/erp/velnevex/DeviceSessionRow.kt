/*
 * Renders one device session as a full-width row, with an icon, a two-line label on the left and
 * an online/offline badge pushed to the right edge by SpaceBetween. Every visual choice is derived
 * from the passed DeviceSessionInfo, except the badge background, which also reads the global
 * UiThemeState.themeId.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

@Composable
fun DeviceSessionRow(session: DeviceSessionInfo) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only "PHONE" gets its own icon; "TABLET", "DESKTOP" and any unknown deviceType all
            // resolve to Settings. The tint uses a fixed colour when online and
            // AppColors.textSecondary otherwise.
            Icon(
                when (session.deviceType) {
                    "PHONE" -> Icons.Default.Phone
                    "TABLET" -> Icons.Default.Settings
                    "DESKTOP" -> Icons.Default.Settings
                    else -> Icons.Default.Settings
                },
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (session.isOnline) Color(0xFF63C05B) else AppColors.textSecondary,
            )
            Column {
                // The title falls back in order: displayName, then deviceName, then deviceId.
                Text(
                    session.displayName.ifBlank {
                        // ifBlank also treats whitespace-only text as blank, so displayName "" and
                        // deviceName " " show deviceId.
                        session.deviceName.ifBlank { session.deviceId }
                    },
                    fontWeight = FontWeight.Medium,
                )
                // Shows the raw deviceType and platform strings joined by a middle dot, with no
                // mapping or casing applied.
                Text(
                    "${session.deviceType} · ${session.platform}",
                    color = AppColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
        // Under the DARK theme both states use the same background, so only the badge text tells
        // them apart. Other themes get a separate light colour per state.
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = if (session.isOnline) {
                if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFE8F5E9)
            } else {
                if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFFFEBEE)
            },
        ) {
            // Offline text uses AppColors.warning, while online text uses a fixed colour.
            Text(
                "● ${if (session.isOnline) "Online" else "Offline"}",
                fontSize = 10.sp,
                color = if (session.isOnline) Color(0xFF4CAF50) else AppColors.warning,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}
