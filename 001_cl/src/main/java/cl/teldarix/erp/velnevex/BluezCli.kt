/*
 * Drives the Linux bluetoothctl, sdptool and rfcomm command-line tools as short-lived child
 * processes to list, scan, pair, connect and bind Bluetooth serial devices. Every one-shot tool
 * call goes through run, which caps the wait, merges stderr into stdout and turns any failure into
 * code -1 with empty output instead of throwing. Device listing parses the "Device MAC name" lines
 * from bluetoothctl and then marks the paired ones. A caller can pair and connect with
 * ensureConnected, then get a tty path from ensureRfcommPath. The only shared state is the running
 * scan process, which scan and stopScan both touch.
 */
package cl.teldarix.erp.velnevex

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

object BluezCli {

    @Volatile
    private var scanProcess: Process? = null

    /**
     * Checks each PATH directory for an executable file with this name; an unset PATH means no
     * tool is found.
     */
    private fun hasTool(tool: String): Boolean {
        val path = System.getenv("PATH") ?: return false
        return path.split(File.pathSeparator).any { dir ->
            val candidate = File(dir, tool)
            candidate.exists() && candidate.canExecute()
        }
    }

    fun available(): Boolean {
        return isLinuxOs() && hasTool("bluetoothctl")
    }

    /**
     * Ejecuta un comando y devuelve (código, salida). Nunca bloquea más de [timeoutSec].
     */
    private fun run(cmd: Array<String>, timeoutSec: Long = 15): Pair<Int, String> {
        return try {
            val process = ProcessBuilder(*cmd)
                .redirectErrorStream(true)
                .start()
            // Closing stdin gives the tool end-of-input at once, so bluetoothctl does not wait for
            // typed commands.
            process.outputStream.close()
            // On timeout the process is killed and its partial output is dropped, so the caller
            // sees -1 and "".
            if (!process.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return Pair(-1, "")
            }
            val code = process.exitValue()
            val out = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            Pair(code, out)
        } catch (e: Exception) {
            println("[Bluez] ${cmd.joinToString(" ")} falló: ${e.message}")
            Pair(-1, "")
        }
    }

    // Líneas de bluetoothctl: "Device AA:BB:... Nombre"
    private fun parseDeviceLines(output: String): List<Pair<String, String>> {
        return output.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("Device ") }
            .mapNotNull { line ->
                val rest = line.removePrefix("Device ").trim()
                // The split limit of 2 keeps names with spaces whole: "Device aa:bb:cc:dd:ee:ff My
                // Printer" gives "AA:BB:CC:DD:EE:FF" and "My Printer".
                val parts = rest.split(" ", limit = 2)
                val mac = parts.getOrNull(0)?.trim().orEmpty()
                if (!isBluetoothMacAddress(mac)) return@mapNotNull null
                val name = parts.getOrNull(1)?.trim().orEmpty()
                // Uppercasing lets distinctBy drop repeated addresses that differ only in case,
                // keeping the first name seen.
                mac.uppercase(Locale.ROOT) to name
            }
            .distinctBy { it.first }
            .toList()
    }

    /**
     * If the Paired query fails or returns nothing, this falls back to one info call per known
     * device. That is capped at 30 devices because each call can take up to run's 15 s limit.
     */
    private fun pairedAddresses(known: List<Pair<String, String>>): Set<String> {
        val (code, out) = run(arrayOf("bluetoothctl", "--timeout", "6", "devices", "Paired"))
        if (code == 0) {
            val paired = parseDeviceLines(out).map { it.first }.toSet()
            if (paired.isNotEmpty()) return paired
        }
        // Respaldo: consultar `info` por dispositivo (solo los primeros 30 conocidos).
        return known
            .take(30)
            .filter { isPaired(it.first) }
            .map { it.first }
            .toSet()
    }

    /** Dispositivos que bluetoothctl ya conoce (emparejados o previamente descubiertos). */
    fun listKnownDevices(): List<BluezDevice> {
        val (_, out) = run(arrayOf("bluetoothctl", "--timeout", "6", "devices"))
        val known = parseDeviceLines(out)
        if (known.isEmpty()) return emptyList()
        val paired = pairedAddresses(known)
        return known.map { (mac, name) ->
            BluezDevice(mac, name, paired.contains(mac))
        }
    }

    /** Escaneo acotado; al terminar devuelve los dispositivos conocidos. */
    fun scan(timeoutSec: Int = 8): List<BluezDevice> {
        val process: Process = try {
            ProcessBuilder("bluetoothctl", "--timeout", "$timeoutSec", "scan", "on")
                .redirectErrorStream(true)
                .start()
        } catch (e: Exception) {
            println("[Bluez] scan falló: ${e.message}")
            return listKnownDevices()
        }
        // The process is stored before its output is drained, so stopScan can kill it while this
        // thread is still blocked reading.
        scanProcess = process
        // Drena la salida mientras corre el escaneo para no bloquear el pipe.
        runCatching { process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } }
        runCatching { process.waitFor(2, TimeUnit.SECONDS) }
        scanProcess = null
        // The field is cleared before the kill, so a later stopScan does not target a finished
        // process.
        runCatching { process.destroyForcibly() }
        return listKnownDevices()
    }

    fun stopScan() {
        scanProcess?.let { runCatching { it.destroyForcibly() } }
        scanProcess = null
        // Even when no local scan process exists, this tells bluetoothctl to turn discovery off.
        run(arrayOf("bluetoothctl", "--timeout", "5", "scan", "off"))
    }

    fun isPaired(mac: String): Boolean {
        val (_, out) = run(arrayOf("bluetoothctl", "--timeout", "6", "info", mac))
        return out.contains("Paired: yes")
    }

    /**
     * Empareja (si hace falta), marca como confiable y conecta el dispositivo.
     */
    fun ensureConnected(mac: String): Boolean {
        if (!isPaired(mac)) {
            val (pairCode, pairOut) = run(arrayOf("bluetoothctl", "--timeout", "25", "pair", mac))
            // A nonzero pair exit is accepted if the device reports paired afterwards.
            if (pairCode != 0 && !isPaired(mac)) {
                println("[Bluez] pair falló para $mac: ${pairOut.takeLast(300)}")
                return false
            }
        }
        run(arrayOf("bluetoothctl", "--timeout", "5", "trust", mac))
        // A failed connect is only logged, so true means the device was paired, not that it is
        // connected.
        val (connCode, connOut) = run(arrayOf("bluetoothctl", "--timeout", "8", "connect", mac))
        if (connCode != 0) {
            println("[Bluez] connect devolvió $connCode para $mac: ${connOut.takeLast(200)}")
        }
        return true
    }

    /** Canal RFCOMM del perfil SPP (Serial Port) según `sdptool browse`. */
    private fun sppChannel(mac: String): Int {
        if (!hasTool("sdptool")) return 1
        val (_, out) = run(arrayOf("sdptool", "browse", mac), timeoutSec = 12)
        // The lookahead split cuts the output before each "Service Name" or "Service RecHandle"
        // without removing them. The first block mentioning 0x1101 or "Serial Port" is searched
        // for a "Channel: 3" line, which yields 3; otherwise the channel is 1.
        val blocks = out.split(Regex("(?i)(?=Service Name|Service RecHandle)"))
        val spp = blocks.firstOrNull { block ->
            block.contains("0x1101", true) || block.contains("Serial Port", true)
        }
        val channel = spp?.let {
            Regex("(?im)Channel:\\s*(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull()
        }
        return channel ?: 1
    }

    /** Asociaciones rfcomm existentes: (ruta, mac). */
    private fun existingRfcomm(): List<Pair<String, String>> {
        // A line such as "rfcomm0: 00:11:22:33:44:55 ..." becomes ("/dev/rfcomm0",
        // "00:11:22:33:44:55"); other lines are skipped.
        val (_, out) = run(arrayOf("rfcomm", "-a"))
        return out.lineSequence().mapNotNull { line ->
            val m = Regex("^(rfcomm\\d+):\\s+([0-9A-Fa-f:]{17})").find(line.trim())
                ?: return@mapNotNull null
            "/dev/${m.groupValues[1]}" to m.groupValues[2].uppercase(Locale.ROOT)
        }.toList()
    }

    /**
     * Asegura el binding rfcomm y devuelve la ruta del tty (p. ej. /dev/rfcomm0).
     * Se intenta `rfcomm bind` directamente, luego con polkit (pkexec) y con sudo sin
     * password como respaldo. Devuelve null si no se pudo obtener el nodo.
     */
    fun ensureRfcommPath(mac: String): String? {
        if (!hasTool("rfcomm")) {
            println("[Bluez] Falta el comando rfcomm (instala el paquete bluez).")
            return null
        }
        val normalized = mac.uppercase(Locale.ROOT)

        // A binding for the same MAC is reused only if its device node exists.
        val existing = existingRfcomm().firstOrNull { it.second == normalized && File(it.first).exists() }
        if (existing != null) return existing.first

        val channel = sppChannel(normalized)
        // Takes the lowest index from 0 to 9 that rfcomm -a does not list, running the listing
        // again for each index. If all ten are taken it falls back to rfcomm0.
        val free = (0..9).firstOrNull { i ->
            val path = "/dev/rfcomm$i"
            existingRfcomm().map { it.first }.contains(path).not()
        } ?: 0
        val path = "/dev/rfcomm$free"
        val bindArgs = arrayOf("rfcomm", "bind", path, normalized, "$channel")

        // Liberar el slot antes de asociarlo.
        run(arrayOf("rfcomm", "release", path))

        // Escalates in order: plain bind, then pkexec with 60 s for an interactive prompt, then
        // sudo -n, which fails rather than prompting. After each attempt it waits up to 2.5 s for
        // the node.
        run(bindArgs)
        if (waitForDeviceFile(path)) return path

        run(arrayOf("pkexec") + bindArgs, timeoutSec = 60)
        if (waitForDeviceFile(path)) return path

        run(arrayOf("sudo", "-n") + bindArgs)
        if (waitForDeviceFile(path)) return path

        println("[Bluez] No se pudo crear $path para $normalized. Prueba manualmente: sudo rfcomm bind $path $normalized $channel")
        return null
    }

    /**
     * Polls every 150 ms until the deadline, then checks once more, so a node that appears during
     * the last sleep still counts.
     */
    private fun waitForDeviceFile(path: String, timeoutMs: Long = 2_500): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (File(path).exists()) return true
            Thread.sleep(150)
        }
        return File(path).exists()
    }
}
