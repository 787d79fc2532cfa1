/*
 * Pairs a chosen address through BluetoothPrinterManager and reports the outcome through Compose
 * state holders.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * pairing is cleared on every outcome and done is set only on success. Otherwise errorMsg gets a
 * Spanish message naming the selected device, or the address when it has no name.
 */
suspend fun pairSelectedDevice(addr: String, pairing: MutableState<Boolean>, done: MutableState<Boolean>, selected: MutableState<BtDevice?>, errorMsg: MutableState<String?>) {
    try {
        val ok = BluetoothPrinterManager.pairDevice(addr)
        pairing.value = false
        if (ok) done.value = true
        else {
            val name = selected.value?.name ?: addr
            errorMsg.value = "No se pudo vincular \"$name\". En Linux revisa que el Bluetooth del sistema esté activo y que el dispositivo esté emparejado."
        }
    } catch (e: Exception) {
        pairing.value = false
        errorMsg.value = "Error al vincular: ${e.message}"
    }
}
