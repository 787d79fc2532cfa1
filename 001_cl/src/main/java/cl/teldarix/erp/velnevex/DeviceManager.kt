/*
 * Lists point-of-sale peripherals and ports on a desktop JVM. On Windows, device lists come from
 * WindowsDeviceEnumerator entities, classified by PnP class and name. On other systems they come
 * from USB entries under sysfs, classified by product-name keywords. getSystemPorts starts with
 * the ports from desktopSerialPorts, then adds the Windows devices or the Linux /dev and sysfs
 * entries. Most failures are caught and dropped, so callers get a partial or empty list instead of
 * an exception.
 */
package cl.teldarix.erp.velnevex

import java.io.File
import java.net.InetAddress

object DeviceManager {

    /**
     * On Windows this returns the classified PnP entities. Elsewhere an exception partway through
     * the sysfs scan ends it, and the devices gathered so far are returned.
     */
    fun getConnectedDevices(): List<DeviceState> {
        if (WindowsDeviceEnumerator.isWindows) return windowsConnectedDevices()
        val devices = mutableListOf<DeviceState>()
        try {
            // Linux: enumerate USB devices through sysfs
            val usbDevices = File("/sys/bus/usb/devices")
            if (usbDevices.exists()) {
                usbDevices.listFiles()?.forEach { device ->
                    val vendorId = File(device, "idVendor")
                    val productId = File(device, "idProduct")
                    val product = File(device, "product")
                    if (vendorId.exists() && productId.exists()) {
                        val vid = vendorId.readText().trim()
                        val pid = productId.readText().trim()
                        // A missing product file falls back to the sysfs directory name. An empty
                        // one is replaced by "USB Device" below.
                        val name = product.takeIf { it.exists() }?.readText()?.trim() ?: device.name
                        // Only entries with both id files are read. One whose name matches no keyword
                        // and whose vendor is no known printer maker is not listed.
                        val type = detectDeviceType(name, vid, pid) ?: return@forEach
                        // The id and deviceInfo are both "vid:pid", for example "1234:5678". Two
                        // identical units share an id and differ only by port, which holds the
                        // sysfs entry name.
                        devices.add(
                            DeviceState(
                                id = "$vid:$pid",
                                name = name.ifEmpty { "USB Device" },
                                type = type,
                                connectionType = ConnectionType.USB,
                                status = "Conectado",
                                isConnected = true,
                                deviceInfo = "$vid:$pid",
                                port = device.name,
                                driver = getDriverName(type)
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) { }
        return devices
    }

    /**
     * Serial ports come first, so later sources skip names already listed. Their status is
     * "Ocupado" when the library reports the port open and "Libre" otherwise.
     */
    fun getSystemPorts(): List<SystemPort> {
        val ports = mutableListOf<SystemPort>()
        try {
            desktopSerialPorts().forEach { port ->
                val name = port.systemPortName
                // A null or blank description falls back to the system port name, so device is
                // never blank for these entries.
                val description = (port.descriptivePortName?.trim() ?: "").ifBlank { name }
                ports.add(
                    SystemPort(
                        name = name,
                        type = "Serial",
                        status = if (port.isOpen) "Ocupado" else "Libre",
                        device = description
                    )
                )
            }
        } catch (e: Exception) { }

        // Windows devices are added only if no port already has the same name, ignoring case. The
        // early return skips the /dev and sysfs scans.
        if (WindowsDeviceEnumerator.isWindows) {
            windowsConnectedDevices().forEach { device ->
                if (ports.none { it.name.equals(device.name, true) }) {
                    ports.add(SystemPort(device.name, "USB", "Detectado", device.name))
                }
            }
            return ports
        }

        try {
            // Device nodes matching these prefixes are added only when no port has that exact
            // name. If /dev cannot be listed, listFiles returns null and nothing is added.
            File("/dev").listFiles { _, name ->
                name.startsWith("ttyUSB") ||
                name.startsWith("ttyACM") ||
                name.startsWith("COM")
            }?.forEach { port ->
                if (ports.none { it.name == port.name }) {
                    ports.add(SystemPort(port.name, "Serial", "Libre", ""))
                }
            }
        } catch (e: Exception) { }
        // Every sysfs entry with both id files is added here as "Ocupado". Unlike
        // getConnectedDevices, no keyword or vendor filter applies and names are not checked for
        // duplicates.
        try {
            val usbDevices = File("/sys/bus/usb/devices")
            if (usbDevices.exists()) {
                usbDevices.listFiles()?.forEach { device ->
                    val vendorId = File(device, "idVendor")
                    val productId = File(device, "idProduct")
                    val product = File(device, "product")
                    if (vendorId.exists() && productId.exists()) {
                        val name = product.takeIf { it.exists() }?.readText()?.trim() ?: device.name
                        ports.add(SystemPort(device.name, "USB", "Ocupado", name))
                    }
                }
            }
        } catch (e: Exception) { }
        return ports
    }

    /**
     * Both methods return true without acting on the device.
     */
    fun connectDevice(device: DeviceState): Boolean = true
    fun disconnectDevice(device: DeviceState): Boolean = true

    /**
     * On Windows, entities classed as Bluetooth are left out, because they carry
     * ConnectionType.BLUETOOTH.
     */
    fun getUsbDevices(): List<DeviceState> =
        getConnectedDevices().filter { it.connectionType == ConnectionType.USB }

    /**
     * This works only on Windows. It keeps entities whose class is Bluetooth or whose id starts
     * with BTHENUM, ignoring case, and drops those that classifyWindowsEntity cannot type.
     */
    fun getBluetoothDevices(): List<DeviceState> {
        if (!WindowsDeviceEnumerator.isWindows) return emptyList()
        return WindowsDeviceEnumerator.load()
            .filter { it.pnpClass.equals("Bluetooth", true) || it.deviceId.startsWith("BTHENUM", true) }
            .mapNotNull { entity ->
                val vid = WindowsDeviceEnumerator.vidOf(entity.deviceId)
                val type = classifyWindowsEntity(entity, vid) ?: return@mapNotNull null
                // A status of "OK", ignoring case, is shown as "Pareado". Any other status becomes
                // "Error" with isConnected false.
                val online = entity.status.equals("OK", true)
                DeviceState(
                    id = entity.deviceId,
                    name = entity.name,
                    type = type,
                    connectionType = ConnectionType.BLUETOOTH,
                    status = if (online) "Pareado" else "Error",
                    isConnected = online,
                    deviceInfo = vid ?: entity.deviceId,
                    port = "Bluetooth",
                    driver = getDriverName(type)
                )
            }
    }

    /**
     * The first matching branch wins. For example, "Epson Customer Display" lowercases to a string
     * containing "epson", so it becomes PRINTER before the display keywords are checked.
     */
    private fun detectDeviceType(name: String, vendorId: String, productId: String): DeviceType? {
        val lower = name.lowercase()
        return when {
            lower.contains("printer") || lower.contains("epson") || lower.contains("tm-") || lower.contains("thermal") -> DeviceType.PRINTER
            lower.contains("scanner") || lower.contains("barcode") || lower.contains("honeywell") || lower.contains("symbol") -> DeviceType.SCANNER
            lower.contains("scale") || lower.contains("balanza") || lower.contains("weight") -> DeviceType.SCALE
            lower.contains("cash") || lower.contains("drawer") || lower.contains("cajon") -> DeviceType.CASH_DRAWER
            lower.contains("display") || lower.contains("customer") || lower.contains("lcd") -> DeviceType.DISPLAY
            // The vendor-id check runs only after no name keyword matched.
            looksLikePrinterTarget(name, vendorId) -> DeviceType.PRINTER
            else -> null
        }
    }

    /**
     * The when is exhaustive, so adding a DeviceType value needs a branch here.
     */
    private fun getDriverName(type: DeviceType): String = when (type) {
        DeviceType.PRINTER -> "ESC/POS"
        DeviceType.SCANNER -> "HID Keyboard"
        DeviceType.SCALE -> "Serial Scale"
        DeviceType.CASH_DRAWER -> "Printer Parallel"
        DeviceType.DISPLAY -> "USB HID"
    }

    /**
     * A PnP class of Printer decides at once. Otherwise the checks run in the order shown. This
     * path never yields DISPLAY.
     */
    private fun classifyWindowsEntity(entity: WindowsDeviceEnumerator.PnpEntity, vid: String?): DeviceType? = when {
        entity.pnpClass.equals("Printer", true) -> DeviceType.PRINTER
        looksLikePrinterTarget(entity.name, vid) -> DeviceType.PRINTER
        looksLikeScannerTarget(entity.name, vid) -> DeviceType.SCANNER
        looksLikeScaleTarget(entity.name, vid) -> DeviceType.SCALE
        looksLikeCashDrawerTarget(entity.name) -> DeviceType.CASH_DRAWER
        else -> null
    }

    private fun looksLikeCashDrawerTarget(name: String): Boolean {
        val lower = name.lowercase()
        // Matching is a plain substring test on the lowercased name, so "Cajón USB" matches
        // through "cajón".
        return listOf("cash", "drawer", "cajon", "cajón", "moneybox", "till").any(lower::contains)
    }

    private fun windowsConnectedDevices(): List<DeviceState> {
        // Entities that no rule classifies are dropped.
        return WindowsDeviceEnumerator.load().mapNotNull { entity ->
            val vid = WindowsDeviceEnumerator.vidOf(entity.deviceId)
            val type = classifyWindowsEntity(entity, vid) ?: return@mapNotNull null
            val online = entity.status.equals("OK", true)
            DeviceState(
                id = entity.deviceId,
                name = entity.name.ifBlank { entity.deviceId },
                type = type,
                connectionType = when {
                    // This uses the same Bluetooth test as getBluetoothDevices. Every other
                    // classified entity is reported as USB.
                    entity.pnpClass.equals("Bluetooth", true) || entity.deviceId.startsWith("BTHENUM", true) -> ConnectionType.BLUETOOTH
                    else -> ConnectionType.USB
                },
                status = if (online) "Conectado" else "Error",
                isConnected = online,
                deviceInfo = vid ?: entity.deviceId,
                port = "",
                driver = getDriverName(type)
            )
        }
    }

    /**
     * The value is recomputed on each read. Host "pos1" gives "jvm-pos1", and a failed lookup
     * gives "jvm-unknown".
     */
    val deviceId: String get() = runCatching {
        val host = InetAddress.getLocalHost().hostName ?: "desktop"
        "jvm-$host"
    }.getOrDefault("jvm-unknown")

    /**
     * The result is the OS name and architecture joined by a space, for example "Linux amd64".
     */
    val deviceName: String get() = runCatching {
        "${System.getProperty("os.name", "Desktop")} ${System.getProperty("os.arch", "")}"
    }.getOrDefault("Desktop")

    /**
     * Only the system port names are returned. An exception from the serial library yields an
     * empty list.
     */
    fun getAvailableSerialPorts(): List<String> = try {
        desktopSerialPorts().map { it.systemPortName }
    } catch (e: Exception) {
        emptyList()
    }
}
