package cl.teldarix.erp.velnevex

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Al iniciar la app, si ya hay una balanza emparejada y no está conectada,
 * intenta restaurar la conexión BT; los errores se ignoran.
 */
@SuppressLint("MissingPermission")
@Composable
internal fun bluetoothScaleEffect() {
    // Keyed on Unit, so it runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        val addr = BluetoothPrinterManager.pairedScaleAddress
        if (addr != null && !BluetoothPrinterManager.isScaleConnected()) {
            // A failed connection is ignored, and no retry follows.
            runCatching { BluetoothPrinterManager.openScaleConnection(addr) }
        }
    }
}
