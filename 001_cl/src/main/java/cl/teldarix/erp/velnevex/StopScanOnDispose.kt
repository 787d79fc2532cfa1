/*
 * Disposal handle that stops the Bluetooth scan when its disposable effect ends.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.DisposableEffectResult

private class StopScanOnDispose : DisposableEffectResult {
    override fun dispose() { BluetoothPrinterManager.stopScan() }
}
