package cl.teldarix.erp.velnevex

import com.fazecast.jSerialComm.SerialPort
import java.io.File

/** Detecta Linux para habilitar flujos específicos (p. ej. puertos rfcomm). */
fun isLinuxOs(): Boolean =
    System.getProperty("os.name", "").startsWith("Linux", ignoreCase = true)

/** Lista puertos serie detectados por jSerialComm (incluye rfcomm en Linux). */
fun desktopSerialPorts(): List<SerialPort> {
    val found = mutableListOf<SerialPort>()
    try {
        found.addAll(SerialPort.getCommPorts())
    } catch (_: Exception) {
        // Si jSerialComm falla, se continúa con la lista vacía.
    }
    if (!isLinuxOs()) return found

    // A null listing (unreadable /dev) returns only the jSerialComm ports.
    val rfcomms = File("/dev").listFiles { _, name -> name.startsWith("rfcomm") }
        ?: return found
    for (file in rfcomms) {
        // Both the full path and the bare name are compared so a device isn't listed twice.
        val alreadyListed = found.any { it.systemPortName == file.absolutePath || it.systemPortName == file.name }
        if (!alreadyListed) {
            // Devices jSerialComm can't wrap are skipped without aborting the scan.
            runCatching { SerialPort.getCommPort(file.absolutePath) }.getOrNull()?.let { found.add(it) }
        }
    }
    return found
}
