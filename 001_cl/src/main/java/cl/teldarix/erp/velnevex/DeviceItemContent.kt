/*
 * Draws one clickable row of a lazy device list, showing the device name (or its address when the
 * name is null) above its address. Tapping the row writes the device into the shared selection
 * state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors

@Composable
internal fun LazyItemScope.DeviceItemContent(
    dev: BtDevice,
    selectedState: MutableState<BtDevice?>,
    deviceType: BtDeviceType
) {
    // A device row is highlighted when it is the currently selected one
    val sel = selectedState.value?.address == dev.address
    // Keyed on dev, so the same click lambda survives recompositions and is rebuilt when the row
    // shows a different device. Selection compares addresses, so any row with the selected address
    // is highlighted.
    val onClick = remember(dev) { { selectedState.value = dev } }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (sel) Color(0xFFE3F2FD) else AppColors.SurfaceAlt
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(text = dev.name ?: dev.address)
            Text(text = dev.address)
        }
    }
}
