package cl.teldarix.erp.velnevex

/** Conecta una sola vez y usa la conexión persistente para prueba/config. */
internal suspend fun connectPrinter(device: BtDevice) {
    val connected = BluetoothPrinterManager.openPersistentConnection(device.address)
    // Only a successful open is noted; a failed one never reaches PrintJobs.
    if (connected) {
        PrintJobs.noteConnection(device.address)
    }
}
