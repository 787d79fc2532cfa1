/*
 * Renders one row for a SystemPort, with a type icon, name and type on the left and the attached
 * device plus a status badge on the right. Whether port.device is empty decides the colours across
 * the row: a non-empty device tints the icon, device label and badge with the success colour, and
 * an empty one falls back to secondary, border or grey tones. PortBadge draws only the status text
 * and sits inside the tinted Surface.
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
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Usb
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
import cl.teldarix.erp.core.ui.theme.brandColors

@Composable
fun PortItemContent(port: SystemPort) {
    // SpaceBetween pushes the icon and name group to the start and the device column to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The match is exact and case-sensitive, so an unlisted value such as "serial" gets
            // the same Settings icon as "Serial".
            val icon = when (port.type) {
                "Serial" -> Icons.Default.Settings
                "BT"     -> Icons.Default.Bluetooth
                "USB"    -> Icons.Default.Usb
                "Paralelo" -> Icons.Default.Print
                else     -> Icons.Default.Settings
            }
            // port.name also serves as the icon's content description.
            Icon(icon, port.name, Modifier.size(18.dp),
                if (port.device.isNotEmpty()) brandColors.success else AppColors.textSecondary
            )
            Column {
                // Only the DARK theme gets light text; every other theme id gets the dark colour.
                Text(port.name,
                    color = if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFFE7EDF3) else Color(0xFF16212B),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
                Text(port.type, color = AppColors.textSecondary, fontSize = 10.sp)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // An empty device string shows "Libre" instead of a blank label.
            val dev = if (port.device.isNotEmpty()) port.device else "Libre"
            Text(dev,
                color = if (port.device.isNotEmpty()) brandColors.success else AppColors.border,
                fontSize = 11.sp,
                fontWeight = if (port.device.isNotEmpty()) FontWeight.SemiBold else FontWeight.Normal
            )
            // Without a device the badge background is a fixed light grey whatever the theme.
            Surface(shape = RoundedCornerShape(4.dp),
                color = if (port.device.isNotEmpty()) brandColors.success.copy(alpha = 0.12f) else Color(0xFFE1E8ED)) {
                PortBadge(port)
            }
        }
    }
}

/** Estado del puerto (Libre / Ocupado / Detectado) dentro de la insignia. */
@Composable
private fun PortBadge(port: SystemPort) {
    // The text colour follows port.device, not the status value itself.
    Text(
        port.status,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (port.device.isNotEmpty()) brandColors.success else AppColors.textSecondary,
        fontSize = 10.sp,
    )
}
