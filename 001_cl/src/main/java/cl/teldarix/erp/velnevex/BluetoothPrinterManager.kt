/*
 * Classifies device addresses and names, then finds, pairs, connects to and writes to printers,
 * lists scanners, and reads weights from scales on desktop. The address prefix picks the
 * transport. "print:" goes to a Java print service or a CUPS queue. "usb:" and "hid:" are checked
 * against WindowsDeviceEnumerator. A Bluetooth MAC goes through BluezCli and RfcommBridge, and
 * anything else is opened as a serial port. The manager object holds one printer target and one
 * scale connection in its fields, and each open method clears the old one before installing a new
 * one. Scale reader threads parse lines into a shared volatile weight that readScaleWeight
 * returns, and paired addresses and names persist in user preferences.
 */
package cl.teldarix.erp.velnevex

import com.fazecast.jSerialComm.SerialPort
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import javax.print.DocFlavor
import javax.print.DocPrintJob
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.swing.SwingUtilities
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Vendor IDs are compared as lowercase hex strings; the looksLike functions lowercase and trim the
 * caller's value before the lookup.
 */
private val PRINTER_VIDS = setOf("04b8", "04b9", "0519", "0dd4", "0471", "0409", "0483", "1fc9", "1cb4")
private val SCANNER_VIDS = setOf("0536", "05e0", "067e", "080c", "08fb", "0a5f", "10ac", "1eab")
private val SCALE_VIDS = setOf("0b67")
/**
 * Keywords are matched as lowercase substrings anywhere in the device name, so short entries such
 * as "tm-" also match inside longer words.
 */
private val PRINTER_KEYWORDS = listOf("printer", "impresora", "epson", "tm-", "thermal", "tsp", "bixolon", "gprinter", "xprinter", "goojprt", "munbyn", "pos printer", "boleta")
private val SCANNER_KEYWORDS = listOf("scanner", "barcode", "bar code", "codigo de barras", "código de barras", "symbol", "zebra", "honeywell", "datalogic", "intermec", "netum", "newland", "opticon", "cipherlab", "gryphon", "voyager", "granit", "ms6600", "ms9400", "mp7000", "c740", "nt-9", "ns-9")
private val SCALE_KEYWORDS = listOf("scale", "balanza", "bascula", "báscula", "weight", "fairbanks", "hx711")

fun isUsbPrinterAddress(address: String): Boolean = address.startsWith("usb:")
fun isPrintServiceAddress(address: String): Boolean = address.startsWith("print:")
fun isHidTargetAddress(address: String): Boolean = address.startsWith("hid:")
/**
 * Accepts exactly six colon-separated hex pairs in either case, e.g. "00:11:22:AA:bb:CC";
 * dash-separated or run-together forms do not match.
 */
fun isBluetoothMacAddress(address: String): Boolean = address.matches(Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$"))
/**
 * Bluetooth MACs and bare serial port names such as "COM3" are not wired targets by this test.
 */
fun isWiredTargetAddress(address: String): Boolean = isUsbPrinterAddress(address) || isPrintServiceAddress(address) || isHidTargetAddress(address)

/**
 * Prefix checks run before the MAC test; the else branch covers serial port names such as "COM3"
 * or "/dev/rfcomm0".
 */
fun printerConnectionLabel(address: String): String = when {
    isUsbPrinterAddress(address) -> "USB"
    isPrintServiceAddress(address) -> "Impresión Windows"
    isHidTargetAddress(address) -> "USB / HID"
    isBluetoothMacAddress(address) -> "Bluetooth"
    else -> "Bluetooth / Serie"
}

/**
 * Null or blank names never match, so classification then rests only on the vendor ID.
 */
private fun nameMatches(name: String?, keywords: List<String>): Boolean {
    val n = name?.lowercase()?.trim().orEmpty()
    return n.isNotEmpty() && keywords.any { n.contains(it) }
}

fun looksLikePrinterTarget(name: String?, vidHex: String?): Boolean {
    val vid = vidHex?.lowercase()?.trim().orEmpty()
    return nameMatches(name, PRINTER_KEYWORDS) || (vid.isNotEmpty() && vid in PRINTER_VIDS)
}

fun looksLikeScannerTarget(name: String?, vidHex: String?): Boolean {
    // The printer test runs first, so a device that matches both the printer and scanner lists is
    // reported only as a printer.
    if (looksLikePrinterTarget(name, vidHex)) return false
    val vid = vidHex?.lowercase()?.trim().orEmpty()
    return nameMatches(name, SCANNER_KEYWORDS) || (vid.isNotEmpty() && vid in SCANNER_VIDS)
}

fun looksLikeScaleTarget(name: String?, vidHex: String?): Boolean {
    // Same rule as for scanners: anything that already counts as a printer is never reported as a
    // scale.
    if (looksLikePrinterTarget(name, vidHex)) return false
    val vid = vidHex?.lowercase()?.trim().orEmpty()
    return nameMatches(name, SCALE_KEYWORDS) || (vid.isNotEmpty() && vid in SCALE_VIDS)
}

/**
 * Printer, scanner and scale integration for desktop.
 *
 * Printers can be reached through Java Print Service, CUPS queues (via `lp`),
 * serial/COM ports or, on Linux, Bluetooth through BlueZ ([BluezCli]) and
 * [RfcommBridge]. Scales are read line by line from a serial port or an
 * RFCOMM bridge.
 */
object BluetoothPrinterManager {

    private const val PREF_KEY_SCALE_PORT = "paired_scale_port"
    private const val PREF_KEY_SCALE_NAME = "paired_scale_name"
    private const val PREF_KEY_PRINTER_ADDR = "paired_printer_addr"
    private const val PREF_KEY_PRINTER_NAME = "paired_printer_name"

    private const val PREF_KEY_SCANNER_ADDR = "paired_scanner_addr"
    private const val PREF_KEY_SCANNER_NAME = "paired_scanner_name"

    /**
     * Resolved on first use. If the preference store cannot be opened this stays null, and then
     * every paired-device getter returns null and every setter does nothing.
     */
    private val prefsNode by lazy { try { Preferences.userRoot().node("velnevex") } catch (_: Throwable) { null } }

    // ===== Scale State =====

    private var scalePort: SerialPort? = null
    /**
     * Thread that feeds parseWeightLine; disconnectScale interrupts it and
     * openScaleConnectionBlocking replaces it.
     */
    private var scaleReader: Thread? = null

    /**
     * Written by the reader thread and read by readScaleWeight from other threads, hence volatile;
     * null means no reading since the last connect, disconnect or reader exit.
     */
    @Volatile
    private var lastWeightGrams: Int? = null

    /**
     * Epoch milliseconds of the last parsed reading; 0 means none, which readScaleWeight treats as
     * never stale.
     */
    @Volatile
    private var lastWeightTimestampMs: Long = 0L

    // ===== Printer State =====

    private const val PRINTER_BAUD = 9600
    /**
     * Usually at most one of printerPort, printerBridge, printService and lpPrinterName is set,
     * because openPersistentConnectionBlocking calls disconnect before assigning any of them.
     */
    private var printerPort: SerialPort? = null
    private var printerBridge: RfcommBridge.Conn? = null
    private var scaleBridge: RfcommBridge.Conn? = null

    /** Java Print Service selected for a "print:" target. */
    private var printService: PrintService? = null
    /**
     * CUPS queue name written through lp when no Java print service matches; it is only assigned
     * on Linux.
     */
    private var lpPrinterName: String? = null

    /**
     * Destinos vía Java Print Service y colas CUPS, sin duplicados por dirección.
     */
    private fun listPrintTargets(): List<BtDevice> = try {
        (PrintServiceLookup.lookupPrintServices(null, null).map { svc ->
            BtDevice(name = svc.name, address = "print:${svc.name}", type = BtDeviceType.PRINTER, isPaired = true)
        } + listCupsPrinters().map { name ->
            BtDevice(name = name, address = "print:$name", type = BtDeviceType.PRINTER, isPaired = true)
        }).distinctBy { it.address }
    } catch (e: Exception) {
        // Without the Java lookup only CUPS queues are offered. In the normal path, a queue
        // reported by both sources appears once because the results are de-duplicated by their
        // "print:" address.
        println("[Printer] PrintService lookup failed: ${e.message}")
        listCupsPrinters().map { name ->
            BtDevice(name = name, address = "print:$name", type = BtDeviceType.PRINTER, isPaired = true)
        }
    }

    /** Impresoras registradas en CUPS (Linux). */
    private fun listCupsPrinters(): List<String> {
        // CUPS is only queried on Linux; other systems get no queues.
        if (!isLinuxOs()) return emptyList()
        return try {
            // LC_ALL=C forces the C locale, so lines start with "printer " and the name ends
            // before " is". For example, "printer Office is idle." gives "Office".
            val proc = ProcessBuilder("lpstat", "-p")
                .redirectErrorStream(true)
                .apply { environment()["LC_ALL"] = "C" }
                .start()
            // Waits at most five seconds; on timeout the process is killed and whatever it already
            // wrote is still parsed.
            if (!proc.waitFor(5, TimeUnit.SECONDS)) proc.destroyForcibly()
            proc.inputStream.bufferedReader().readText()
                .lineSequence()
                .filter { it.startsWith("printer ") }
                .map { it.removePrefix("printer ").substringBefore(" is").trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .toList()
        } catch (_: Throwable) {
            // A missing lpstat or any read error yields no queues instead of an error.
            emptyList()
        }
    }

    /**
     * An exact name match is preferred. Otherwise the first service whose name contains the text,
     * ignoring case, is used; e.g. "office" matches "Office-Laser".
     */
    private fun resolvePrintService(name: String): PrintService? = try {
        val all = PrintServiceLookup.lookupPrintServices(null, null)
        all.firstOrNull { it.name == name } ?: all.firstOrNull { it.name.contains(name, ignoreCase = true) }
    } catch (_: Exception) {
        null
    }

    // ===== Capability probes =====

    /**
     * Bluetooth availability. On Windows asks [WindowsDeviceEnumerator] for a
     * radio; on Linux reports true if any `hci*` adapter is present; elsewhere
     * assumes true.
     */
    fun isBluetoothEnabled(): Boolean = when {
        WindowsDeviceEnumerator.isWindows -> WindowsDeviceEnumerator.bluetoothRadioPresent()
        isLinuxOs() -> linuxBluetoothRadioPresent()
        else -> true
    }

    /** True when a Bluetooth adapter is registered with the kernel (sysfs check). */
    private fun linuxBluetoothRadioPresent(): Boolean = try {
        // listFiles returns null when the directory is missing, and the == true comparison turns
        // that into false.
        File("/sys/class/bluetooth").listFiles()
            ?.any { it.name.startsWith("hci") } == true
    } catch (_: Throwable) {
        false
    }

    /** No runtime Bluetooth permissions on desktop. Always granted. */
    fun hasPermissions(): Boolean = true

    /** Desktop has no runtime permissions; always reports them as granted. */
    fun requestPermissions(onResult: (Boolean) -> Unit) { onResult(true) }

    // ===== Serial / printer port enumeration =====

    private fun listComTargets(deviceType: BtDeviceType): List<BtDevice> = try {
        desktopSerialPorts().map { p ->
            val sys = p.systemPortName
            val desc = p.descriptivePortName?.trim().orEmpty()
            // For port "COM3", the description "USB Serial Device (COM3)" is kept as is, "Printer"
            // becomes "Printer (COM3)", and an empty description gives "COM3". The address is
            // always the system port name.
            val displayName = when {
                desc.isBlank() -> sys
                desc.contains(sys, ignoreCase = true) -> desc
                else -> "$desc ($sys)"
            }
            BtDevice(name = displayName, address = sys, type = deviceType, isPaired = false)
        }
    } catch (e: Exception) {
        // Enumeration errors yield an empty list, so startScan still reports the other kinds of
        // target.
        println("[Printer] COM enumeration failed: ${e.message}")
        emptyList()
    }

    /**
     * Scanners cableados detectados por [WindowsDeviceEnumerator], con dirección "hid:<deviceId>".
     */
    private fun listHidScannerTargets(): List<BtDevice> =
        WindowsDeviceEnumerator.cached()
            .filter { e -> WindowsDeviceEnumerator.looksLikeWiredScanner(e) }
            .map { e -> BtDevice(e.name, "hid:${e.deviceId}", BtDeviceType.SCANNER, isPaired = true) }

    /**
     * Reports only scanners that appear after a fresh WindowsDeviceEnumerator.load. Addresses from
     * the cache are recorded first, and the reloaded list is filtered against them. Callbacks are
     * posted to the Swing event thread, and the daemon thread does not keep the application alive.
     */
    private fun refreshScannersAsync(onDevice: (BtDevice) -> Unit) {
        Thread {
            try {
                // The snapshot is taken before load, so devices that startScan already listed
                // synchronously from the cache are not reported twice.
                val seen = listHidScannerTargets().map { it.address }.toSet()
                WindowsDeviceEnumerator.load()
                listHidScannerTargets().forEach { dev ->
                    if (dev.address !in seen) SwingUtilities.invokeLater { onDevice(dev) }
                }
            } catch (e: Exception) {
                println("[Printer] HID refresh failed: ${e.message}")
            }
        }.apply { isDaemon = true }.start()
    }

    // ===== Scanning =====

    fun startScan(deviceType: BtDeviceType, onDevice: (BtDevice) -> Unit): Boolean {
        // Devices reach onDevice in three ways: BlueZ results from a background thread; serial,
        // print and HID targets synchronously on the caller's thread; and newly found HID scanners
        // later on the Swing thread. One device can be delivered more than once, e.g. from both
        // the known-device list and live discovery. The result is false only when the synchronous
        // part throws.
        return try {
            // BlueZ Bluetooth discovery in a background thread so the caller isn't blocked.
            if (isLinuxOs() && BluezCli.available()) {
                // Callbacks from this thread do not run on the Swing event thread, unlike those
                // from refreshScannersAsync.
                Thread {
                    try {
                        // Already-known devices first.
                        BluezCli.listKnownDevices().forEach { d ->
                            onDevice(BtDevice(d.name.ifBlank { d.address }, d.address, deviceType, isPaired = d.isPaired))
                        }
                        // Then live discovery.
                        BluezCli.scan(8).forEach { d ->
                            onDevice(BtDevice(d.name.ifBlank { d.address }, d.address, deviceType, isPaired = d.isPaired))
                        }
                    } catch (e: Exception) {
                        println("[Printer] BlueZ scan falló: ${e.message}")
                    }
                }.apply { isDaemon = true }.start()
            }

            // Serial ports are offered for every device type, before the type-specific targets.
            listComTargets(deviceType).forEach { onDevice(it) }
            if (deviceType == BtDeviceType.PRINTER) {
                listPrintTargets().forEach { onDevice(it) }
            }
            if (deviceType == BtDeviceType.SCANNER) {
                listHidScannerTargets().forEach { onDevice(it) }
                refreshScannersAsync(onDevice)
            }
            // True only means listing has started; BlueZ and HID refresh results may still arrive
            // after this returns.
            true
        } catch (e: Exception) {
            println("[Printer] Scan failed: ${e.message}")
            false
        }
    }

    /**
     * StopScanOnDispose calls this when its effect is disposed.
     */
    fun stopScan() { BluezCli.stopScan() }

    /**
     * Uses the same sources as startScan, but without Bluetooth discovery or the asynchronous HID
     * refresh; other device types get an empty list.
     */
    fun listWiredTargets(deviceType: BtDeviceType): List<BtDevice> = when (deviceType) {
        BtDeviceType.PRINTER -> listPrintTargets() + listComTargets(BtDeviceType.PRINTER)
        BtDeviceType.SCANNER -> listHidScannerTargets() + listComTargets(BtDeviceType.SCANNER)
        BtDeviceType.SCALE   -> listComTargets(BtDeviceType.SCALE)
        else                 -> emptyList()
    }

    // ===== Pair =====

    /**
     * Verifies that a discovered device is reachable. Bluetooth devices on
     * Linux are connected through BlueZ; HID and USB targets are looked up in
     * [WindowsDeviceEnumerator]; serial ports are opened and closed right away.
     */
    internal fun pairDeviceBlocking(address: String): Boolean {
        if (isPrintServiceAddress(address)) {
            // Only a Java print service counts here; a queue known only to CUPS is not found,
            // although openPersistentConnectionBlocking would accept it.
            return resolvePrintService(address.removePrefix("print:")) != null
        }
        // Bluetooth needs Linux with BluezCli available; elsewhere a MAC address always fails to
        // pair.
        if (isBluetoothMacAddress(address)) {
            if (!isLinuxOs() || !BluezCli.available()) return false
            if (!BluezCli.ensureConnected(address)) return false
            val dev = BluezCli.ensureRfcommPath(address)
            // An RFCOMM device node that opens as a serial port is preferred. Otherwise a bridge
            // connection is opened and closed at once, only to prove the device is reachable.
            if (dev != null && tryOpenSerialPort(dev)) {
                return true
            }
            val conn = RfcommBridge.connect(address) ?: return false
            conn.close()
            return true
        }
        if (isHidTargetAddress(address)) {
            val id = address.removePrefix("hid:")
            if (id.isEmpty()) return false
            // Uses a fresh load rather than the cache and matches the device id exactly.
            return WindowsDeviceEnumerator.load().any { it.deviceId == id }
        }
        if (isUsbPrinterAddress(address)) {
            // "usb:abcd:1234" gives vendor "abcd", which is compared case-sensitively with vidOf
            // of each enumerated device id.
            val vid = address.removePrefix("usb:").substringBefore(':')
            if (vid.isEmpty()) return false
            return WindowsDeviceEnumerator.load().any { WindowsDeviceEnumerator.vidOf(it.deviceId) == vid }
        }
        // Any other address is treated as a serial port name.
        return tryOpenSerialPort(address)
    }

    private fun tryOpenSerialPort(portPath: String): Boolean {
        return try {
            // If the persistent printer holds this port, it is disconnected first so the probe can
            // open it. A successful probe closes the port again, so printing afterwards needs
            // openPersistentConnection.
            if (printerPort?.systemPortName == portPath) disconnect()
            val port = SerialPort.getCommPort(portPath)
            // Same 9600 baud, 8 data bits, one stop bit, no parity as openSerialPrinter.
            port.baudRate = PRINTER_BAUD
            port.numDataBits = 8
            port.numStopBits = SerialPort.ONE_STOP_BIT
            port.parity = SerialPort.NO_PARITY
            val ok = port.openPort()
            if (ok) port.closePort()
            if (!ok) println("[Printer] Could not open $portPath")
            ok
        } catch (e: Exception) {
            println("[Printer] Pair failed for $portPath: ${e.message}")
            false
        }
    }

    // ===== Persistent printer connection =====

    internal fun openPersistentConnectionBlocking(address: String): Boolean {
        if (isPrintServiceAddress(address)) {
            // Disconnects before the lookup, so a failed lookup leaves no printer connected.
            disconnect()
            val name = address.removePrefix("print:")
            val svc = resolvePrintService(name)
            if (svc != null) {
                printService = svc
                println("[Printer] Using print service: ${svc.name}")
                return true
            }
            // Falls back to a CUPS queue written through lp, but only when the exact queue name is
            // listed.
            if (isLinuxOs() && name in listCupsPrinters()) {
                lpPrinterName = name
                println("[Printer] Using CUPS queue via lp: $name")
                return true
            }
            println("[Printer] Print service not found: $address")
            return false
        }

        // Captured before any disconnect so an already open port on the same path can be kept.
        val cur = printerPort
        if (isBluetoothMacAddress(address)) {
            if (!isLinuxOs() || !BluezCli.available()) return false
            if (!BluezCli.ensureConnected(address)) return false
            // The bridge is tried before the RFCOMM device node, the reverse of
            // pairDeviceBlocking. disconnect runs only after a bridge is obtained, so a failed
            // attempt here keeps the previous target until the next step.
            val bridged = RfcommBridge.connect(address)
            if (bridged != null) {
                disconnect()
                printerBridge = bridged
                println("[Printer] Connected via RfcommBridge to $address")
                return true
            }
            val dev = BluezCli.ensureRfcommPath(address) ?: return false
            // Keeps a port already open on the same RFCOMM node instead of reopening it.
            if (cur != null && cur.isOpen && cur.systemPortName == dev) return true
            disconnect()
            return openSerialPrinter(dev)
        }

        // An open port with the same name is kept unchanged and reported as connected.
        if (cur != null && cur.isOpen && cur.systemPortName == address) return true
        disconnect()
        return openSerialPrinter(address)
    }

    private fun openSerialPrinter(portPath: String): Boolean {
        return try {
            val port = SerialPort.getCommPort(portPath)
            port.baudRate = PRINTER_BAUD
            port.numDataBits = 8
            port.numStopBits = SerialPort.ONE_STOP_BIT
            port.parity = SerialPort.NO_PARITY
            port.setComPortTimeouts(
                SerialPort.TIMEOUT_WRITE_BLOCKING, 3000, 0
            )
            if (!port.openPort()) {
                println("[Printer] Failed to open $portPath")
                return false
            }
            // Stored only after a successful open, so a failed open leaves printerPort null after
            // the earlier disconnect.
            printerPort = port
            println("[Printer] Connected to $portPath at ${PRINTER_BAUD} baud")
            true
        } catch (e: Exception) {
            println("[Printer] Connect failed for $portPath: ${e.message}")
            printerPort = null
            false
        }
    }

    /**
     * The transport is picked in a fixed order: Java print service, then CUPS queue, then
     * Bluetooth bridge, then serial port. The first two apply only while no serial port is held.
     * The result is false when nothing is connected.
     */
    internal fun sendBytesBlocking(bytes: ByteArray): Boolean {
        val svc = printService
        if (svc != null && printerPort == null) {
            // Payloads of at most six bytes are not submitted and count as success; only longer
            // payloads become a print job.
            if (bytes.size <= 6) return true
            return try {
                val job: DocPrintJob = svc.createPrintJob()
                // The AUTOSENSE flavour hands the raw bytes over and leaves format detection to
                // the print service.
                val doc = SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null)
                job.print(doc, null)
                true
            } catch (e: Exception) {
                println("[Printer] PrintService write failed: ${e.message}")
                false
            }
        }

        val lp = lpPrinterName
        if (lp != null && printerPort == null) {
            if (bytes.size <= 6) return true
            return sendViaLp(lp, bytes)
        }

        val bridge = printerBridge
        if (bridge != null) {
            val wrote = try {
                bridge.output.write(bytes)
                bridge.output.flush()
                true
            } catch (e: Exception) {
                println("[Printer] Bridge write failed: ${e.message}")
                false
            }
            // After a failed write the bridge is closed and cleared, and one new connection to the
            // same MAC is tried. If that fails, printerBridge stays null and isConnected no longer
            // counts it.
            if (wrote) return true
            // One reconnect attempt to the same MAC, then retry the write.
            runCatching { bridge.close() }
            printerBridge = null
            println("[Printer] Reconectando bridge a ${bridge.mac}...")
            val reopened = RfcommBridge.connect(bridge.mac) ?: return false
            printerBridge = reopened
            return try {
                reopened.output.write(bytes); reopened.output.flush(); true
            } catch (e2: Exception) { println("[Printer] Bridge retry failed: ${e2.message}"); false }
        }

        // Last resort: the serial port; false when no port is held or it has closed.
        val p = printerPort ?: return false
        if (!p.isOpen) return false
        return try {
            val stream = p.outputStream
            stream.write(bytes)
            stream.flush()
            true
        } catch (e: Exception) {
            println("[Printer] Write failed: ${e.message}")
            false
        }
    }

    /**
     * "-o raw" asks CUPS to pass the bytes to the queue unfiltered. use closes stdin so lp sees
     * the end of input before the wait, and discarding output keeps a full pipe from stalling lp.
     * A timeout after 15 seconds or a nonzero exit gives false.
     */
    private fun sendViaLp(queue: String, bytes: ByteArray): Boolean {
        return try {
            val proc = ProcessBuilder("lp", "-o", "raw", "-d", queue)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            proc.outputStream.use { it.write(bytes) }
            if (!proc.waitFor(15, TimeUnit.SECONDS)) {
                proc.destroyForcibly()
                println("[Printer] lp timeout for queue $queue")
                return false
            }
            if (proc.exitValue() != 0) {
                println("[Printer] lp failed (exit ${proc.exitValue()}) for queue $queue")
                return false
            }
            true
        } catch (e: Exception) {
            println("[Printer] lp error: ${e.message}")
            false
        }
    }

    /**
     * A print service or CUPS queue counts as connected without contacting the device; a bridge
     * counts only while alive.
     */
    fun isConnected(): Boolean =
        (printerPort?.isOpen == true) || (printerBridge?.isAlive == true) || (printService != null) || (lpPrinterName != null)

    /**
     * Clears all four printer targets so the next open starts from nothing; it can be called when
     * nothing is connected.
     */
    fun disconnect() {
        try { printerPort?.closePort() } catch (_: Exception) {}
        printerPort = null
        printerBridge?.close()
        printerBridge = null
        printService = null
        lpPrinterName = null
    }

    // ===== Async Public API (for UI) =====

    suspend fun pairDevice(address: String): Boolean =
        withContext(Dispatchers.IO) { pairDeviceBlocking(address) }

    /**
     * The MAC is compared ignoring case and the port name exactly. For a Bluetooth printer on an
     * RFCOMM serial node the port name differs from the MAC, so the call falls through to
     * openPersistentConnectionBlocking, which does its own node check.
     */
    suspend fun openPersistentConnection(address: String): Boolean =
        withContext(Dispatchers.IO) {
            // Re-use existing connection (bridge or port) if same address
            val existingBridge = printerBridge
            if (existingBridge != null && existingBridge.mac.equals(address, true) && existingBridge.isAlive) {
                return@withContext true
            }
            val existingPort = printerPort
            if (existingPort != null && existingPort.isOpen && existingPort.systemPortName == address) {
                return@withContext true
            }
            openPersistentConnectionBlocking(address)
        }

    suspend fun sendBytes(bytes: ByteArray): Boolean =
        withContext(Dispatchers.IO) { sendBytesBlocking(bytes) }

    /**
     * The address is used only when nothing is connected; an existing connection to any other
     * target is reused as is.
     */
    suspend fun connectAndPrint(address: String, bytes: ByteArray): Boolean =
        withContext(Dispatchers.IO) {
            if (!isConnected()) {
                if (!openPersistentConnectionBlocking(address)) return@withContext false
            }
            sendBytesBlocking(bytes)
        }

    /**
     * Only a live bridge to the same MAC is reused; a serial scale is always closed and reopened
     * by openScaleConnectionBlocking.
     */
    suspend fun openScaleConnection(address: String): Boolean =
        withContext(Dispatchers.IO) {
            // Re-use existing scale connection if same address
            val existingBridge = scaleBridge
            if (existingBridge != null && existingBridge.mac.equals(address, true) && existingBridge.isAlive) {
                return@withContext true
            }
            openScaleConnectionBlocking(address)
        }

    // ===== Preferencias de dispositivos =====

    var pairedPrinterAddress: String?
        get() = prefsNode?.get(PREF_KEY_PRINTER_ADDR, null)
        set(value) {
            // Preferences rejects null values, so clearing stores an empty string, which the
            // getter then returns instead of null; the same holds for the setters below.
            prefsNode?.put(PREF_KEY_PRINTER_ADDR, value ?: "")
        }

    var pairedPrinterName: String?
        get() = prefsNode?.get(PREF_KEY_PRINTER_NAME, null)
        set(value) {
            prefsNode?.put(PREF_KEY_PRINTER_NAME, value ?: "")
        }

    /** Etiqueta de conexión activa (MAC Bluetooth o puerto COM). */
    fun getConnectedProfileName(): String? = when {
        // For a print service or CUPS queue no port is held, so this returns null even while
        // isConnected is true.
        printerBridge != null -> printerBridge?.mac
        isConnected() -> printerPort?.systemPortName
        else -> null
    }

    /**
     * Decided from the saved printer name alone: true if the lowercased name starts with "p1" or
     * contains "tspl" or "18f0"; no saved name gives false.
     */
    fun isTsplPrinter(): Boolean {
        val n = pairedPrinterName?.lowercase() ?: return false
        return n.startsWith("p1") || n.contains("tspl") || n.contains("18f0")
    }

    var pairedScannerAddress: String?
        get() = prefsNode?.get(PREF_KEY_SCANNER_ADDR, null)
        set(value) {
            prefsNode?.put(PREF_KEY_SCANNER_ADDR, value ?: "")
        }

    var pairedScannerName: String?
        get() = prefsNode?.get(PREF_KEY_SCANNER_NAME, null)
        set(value) {
            prefsNode?.put(PREF_KEY_SCANNER_NAME, value ?: "")
        }

    var pairedScaleAddress: String?
        get() = prefsNode?.get(PREF_KEY_SCALE_PORT, null)
        set(value) {
            prefsNode?.put(PREF_KEY_SCALE_PORT, value ?: "")
        }

    var pairedScaleName: String?
        get() = prefsNode?.get(PREF_KEY_SCALE_NAME, null)
        set(value) {
            prefsNode?.put(PREF_KEY_SCALE_NAME, value ?: "")
        }

    // ===== Scale / Báscula =====

    /**
     * Opens a connection to the scale (RFCOMM bridge or serial port) and
     * starts a reader thread that parses incoming weight lines.
     */
    internal fun openScaleConnectionBlocking(address: String): Boolean {
        // Closing first stops the previous reader, releases its port or bridge and clears the old
        // weight before a new connection is tried.
        disconnectScale()
        var bridge: RfcommBridge.Conn? = null
        var portPath = address
        if (isBluetoothMacAddress(address)) {
            if (!isLinuxOs() || !BluezCli.available()) return false
            if (!BluezCli.ensureConnected(address)) return false
            // The bridge is tried first; if it fails, the RFCOMM device node is opened as a serial
            // port below.
            bridge = RfcommBridge.connect(address, drainInput = false)
            if (bridge == null) {
                portPath = BluezCli.ensureRfcommPath(address) ?: return false
            }
        }

        if (bridge != null) {
            scaleBridge = bridge
            // Reset so that no reading from an earlier connection is returned.
            lastWeightGrams = null
            lastWeightTimestampMs = 0L
            val b = bridge
            scaleReader = Thread({
                val reader = try {
                    BufferedReader(InputStreamReader(b.input))
                } catch (_: Exception) {
                    return@Thread
                }
                try {
                    // The loop ends on interrupt, bridge loss, end of stream or any read error.
                    // The weight is then cleared, so readScaleWeight returns null once the reader
                    // stops.
                    while (!Thread.currentThread().isInterrupted && b.isAlive) {
                        val raw = reader.readLine() ?: break
                        val line = raw.trim()
                        if (line.isEmpty()) continue
                        parseWeightLine(line)
                    }
                } catch (_: Exception) {
                }
                lastWeightGrams = null
                lastWeightTimestampMs = 0L
            }, "ScaleReader-Bridge").apply {
                isDaemon = true
                start()
            }
            println("[Scale] Connected via RfcommBridge to $address")
            return true
        }

        return try {
            val port = SerialPort.getCommPort(portPath)
            // Fixed at 9600 baud, 8N1, independent of PRINTER_BAUD.
            port.baudRate = 9600
            port.numDataBits = 8
            port.numStopBits = SerialPort.ONE_STOP_BIT
            port.parity = SerialPort.NO_PARITY
            port.setComPortTimeouts(
                SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0
            )

            if (!port.openPort()) {
                println("[Scale] Failed to open port $address")
                return false
            }

            scalePort = port
            lastWeightGrams = null
            lastWeightTimestampMs = 0L

            // Drain any stale data in the receive buffer
            try {
                // Bytes buffered before the reader starts are discarded, so the first parsed line
                // comes from new data.
                val available = port.bytesAvailable()
                if (available > 0) {
                    val buf = ByteArray(available)
                    port.inputStream.read(buf)
                }
            } catch (_: Exception) {}

            // Start reader thread
            scaleReader = Thread({
                val input = try {
                    BufferedReader(InputStreamReader(port.inputStream))
                } catch (_: Exception) {
                    return@Thread
                }
                try {
                    // Same exit rules as the bridge reader, with the port's open state in place of
                    // bridge liveness.
                    while (!Thread.currentThread().isInterrupted && port.isOpen) {
                        val raw = input.readLine() ?: break
                        val line = raw.trim()
                        if (line.isEmpty()) continue
                        parseWeightLine(line)
                    }
                } catch (_: Exception) {
                    // Connection closed or interrupted — expected during disconnect
                }
                lastWeightGrams = null
                lastWeightTimestampMs = 0L
            }, "ScaleReader-Serial").apply {
                isDaemon = true
                start()
            }

            println("[Scale] Connected to $address at 9600 baud")
            true
        } catch (e: Exception) {
            println("[Scale] Connection failed: ${e.message}")
            // Closes any partly set-up port and clears state, so a failure leaves no scale
            // connected.
            disconnectScale()
            false
        }
    }

    /**
     * Each pattern is searched anywhere in the line. An absent unit leaves group 2 empty, which is
     * treated as grams.
     */
    private val RE_ST = Regex("""ST,GS,[+-]?(\d+\.?\d*)\s*(kg|g)?""", RegexOption.IGNORE_CASE)
    private val RE_W = Regex("""W:\s*(\d+\.?\d*)\s*(kg|g)?""", RegexOption.IGNORE_CASE)
    private val RE_WEIGHT = Regex("""Weight:\s*(\d+\.?\d*)\s*(kg|g)?""", RegexOption.IGNORE_CASE)
    /**
     * Unlike the labelled patterns, this one must span the whole line.
     */
    private val RE_RAW = Regex("""^[+-]?(\d+\.?\d*)$""")

    /**
     * Parses weight from a raw line read from the scale.
     *
     * Supports multiple scale output formats:
     * - ST,GS,+001.234kg      (ST command format)
     * - Weight: 1.234kg        (explicit weight label)
     * - W: 1234g               (short format)
     * - Raw values             (taken as grams)
     *
     * Example: ST,GS,+001.234kg -> 1234g
     */
    private fun parseWeightLine(line: String) {
        // Patterns are tried in a fixed order (ST, Weight:, W:, bare number, first number) and the
        // first match sets the weight.
        try {
            // Try: ST,GS,+/-<value>[unit]
            val stMatch = RE_ST.find(line)
            if (stMatch != null) {
                val value = stMatch.groupValues[1].toDouble()
                val unit = stMatch.groupValues[2].lowercase()
                // A missing unit counts as grams. Kilograms are scaled by 1000 and rounded to
                // the nearest gram: "+001.234kg" gives 1.234 × 1000 = 1234.
                lastWeightGrams = if (unit == "kg") (value * 1000).roundToInt() else value.toInt()
                lastWeightTimestampMs = System.currentTimeMillis()
                println("[Scale] Parsed (ST): ${lastWeightGrams}g from '$line'")
                return
            }

            // Try: Weight: <value>[unit]
            val weightMatch = RE_WEIGHT.find(line)
            if (weightMatch != null) {
                val value = weightMatch.groupValues[1].toDouble()
                val unit = weightMatch.groupValues[2].lowercase()
                // "Weight: 0.75 kg" gives 0.75 × 1000 = 750 g; without a unit the value is
                // truncated, so "Weight: 12.9" gives 12.
                lastWeightGrams = if (unit == "kg") (value * 1000).roundToInt() else value.toInt()
                lastWeightTimestampMs = System.currentTimeMillis()
                println("[Scale] Parsed (Weight): ${lastWeightGrams}g from '$line'")
                return
            }

            // Try: W: <value>[unit]
            val wMatch = RE_W.find(line)
            if (wMatch != null) {
                val value = wMatch.groupValues[1].toDouble()
                val unit = wMatch.groupValues[2].lowercase()
                // "W: 1234g" gives 1234 g; "W: 1.5kg" gives 1500 g.
                lastWeightGrams = if (unit == "kg") (value * 1000).roundToInt() else value.toInt()
                lastWeightTimestampMs = System.currentTimeMillis()
                println("[Scale] Parsed (W): ${lastWeightGrams}g from '$line'")
                return
            }

            // Raw number, taken as grams
            val cleaned = line.replace(",", "")
            val rawMatch = RE_RAW.find(cleaned)
            if (rawMatch != null) {
                val value = rawMatch.groupValues[1].toDouble()
                lastWeightGrams = value.toInt()
                lastWeightTimestampMs = System.currentTimeMillis()
                println("[Scale] Parsed (raw): ${lastWeightGrams}g from '$line'")
                return
            }

            // Fallback: first number in the line, in kg if the line mentions "kg"
            val fallback = Regex("""(\d+\.?\d*)""").find(cleaned)
            if (fallback != null) {
                val numVal = fallback.groupValues[1].toDouble()
                val isKg = cleaned.lowercase().contains("kg")
                lastWeightGrams = if (isKg) (numVal * 1000).roundToInt() else numVal.toInt()
                lastWeightTimestampMs = System.currentTimeMillis()
                println("[Scale] Parsed (fallback): ${lastWeightGrams}g from '$line'")
                return
            }

            println("[Scale] Unrecognized format: '$line'")
        } catch (e: Exception) {
            // Any error leaves the previous reading and its timestamp unchanged.
            println("[Scale] Parse error for '$line': ${e.message}")
        }
    }

    /**
     * Returns the most recent weight reading from the scale in grams.
     * Returns null if no reading is available or the last reading is stale (> 30s).
     */
    suspend fun readScaleWeight(): Int? {
        val ts = lastWeightTimestampMs
        // A reading taken at time t returns null from t + 30001 ms on. A zero timestamp skips the
        // check and returns lastWeightGrams, which is then null after any connect or disconnect.
        if (ts > 0 && System.currentTimeMillis() - ts > 30_000) return null
        return lastWeightGrams
    }

    /**
     * Returns true if the scale connection is currently open.
     */
    fun isScaleConnected(): Boolean =
        (scalePort?.isOpen == true) || (scaleBridge?.isAlive == true)

    /**
     * Disconnects the scale and cleans up resources.
     */
    fun disconnectScale() {
        // The reader is interrupted before the port and bridge are closed; its own exit path also
        // clears the weight.
        scaleReader?.interrupt()
        scaleReader = null
        try {
            scalePort?.closePort()
        } catch (_: Exception) {}
        scalePort = null
        scaleBridge?.close()
        scaleBridge = null
        lastWeightGrams = null
        lastWeightTimestampMs = 0L
    }
}
