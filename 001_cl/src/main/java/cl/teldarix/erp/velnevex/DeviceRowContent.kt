/*
 * Draws one row of a device list as a composable function object: a leading icon chosen from the
 * device's address and type, then the device's name and address, and an optional bonded note. The
 * row reads only its three constructor values, so a changed device or selection needs a new
 * instance. It keeps no state of its own.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Scanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors

private class DeviceRowContent(
    val dev: BtDevice,
    val deviceType: BtDeviceType,
    val selected: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier              = Modifier.padding(12.dp),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Picks the icon in order: a wired address with type SCANNER gets the scanner
                // icon, any other wired address gets the printer icon, and every other address
                // gets the Bluetooth icon.
                Icon(
                    imageVector = if (isWiredTargetAddress(dev.address) && deviceType == BtDeviceType.SCANNER) Icons.Default.Scanner else if (isWiredTargetAddress(dev.address)) Icons.Default.Print else Icons.Default.Bluetooth,
                    contentDescription = null,
                    tint     = if (selected) Color(0xFF1565C0) else AppColors.textSecondary,
                    modifier = Modifier.size(20.dp),
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Name and address are each cut to one line with an ellipsis, so long values
                    // cannot make the row taller.
                    Text(
                        dev.name,
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow   = TextOverflow.Ellipsis,
                        maxLines   = 1,
                    )
                    Text(
                        dev.address,
                        fontSize = 10.sp,
                        color    = AppColors.textSecondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Bonding is shown only for non-wired devices, even when a wired entry reports
                    // isPaired.
                    if (dev.isPaired && !isWiredTargetAddress(dev.address)) Text(
                        "Ya vinculado",
                        fontSize = 9.sp,
                        color    = brandColors.success,
                    )
                }
            }

        }
    }
}
