package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Trabajos de impresión (ESC/POS y TSPL) hacia las impresoras Bluetooth.
 * Cada tipo de trabajo usa la impresora configurada en Ajustes. Los envíos se serializan con
 * un mutex y reutilizan la conexión abierta entre trabajos.
 */
object PrintJobs {
    private val ioLock = Mutex()
    private var connectedAddress: String? = null

    /** Mantiene viva la conexión con la impresora de boletas: cada 2 minutos envía DLE EOT
     *  (sólo ESC/POS) si sigue conectada, o vuelve a abrir la conexión si se perdió. */
    private val keepAliveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var keepAliveJob: Job? = null
    private val cashDrawerPulse = byteArrayOf(0x1B, 0x70, 0, 0x19, 0xFA.toByte())

    fun startKeepAlive() {
        // Prevents a second loop when called again while one is running.
        if (keepAliveJob?.isActive == true) return
        keepAliveJob = keepAliveScope.launch {
            while (isActive) {
                delay(120_000)
                // With no printer resolved, the loop just waits another cycle.
                val addr = resolveAddress(PrintJobType.BOLETA) ?: continue
                ioLock.withLock<Unit> {
                    if (BluetoothPrinterManager.isConnected()) {
                        if (!BluetoothPrinterManager.isTsplPrinter()) {
                            BluetoothPrinterManager.sendBytes(byteArrayOf(0x10, 0x04, 0x01)) // DLE EOT 1
                        }
                    } else {
                        connectedAddress = if (BluetoothPrinterManager.openPersistentConnection(addr)) addr else null
                    }
                }
            }
        }
    }

    /** Dirección de impresora activa (conectada) o null si no hay conexión. */
    fun activePrinterAddress(): String? = connectedAddress

    /** Registra una conexión abierta desde fuera, para reutilizarla. */
    fun noteConnection(address: String?) { connectedAddress = address }

    /** Impresora de un tipo: la configurada en Ajustes; si está vacía, la "principal" conocida. */
    fun resolveAddress(type: PrintJobType): String? =
        PrintSettings.profile(type).printerAddress.ifBlank { BluetoothPrinterManager.pairedPrinterAddress }

    /** Ancho en puntos del timbre: 8 puntos por mm del ancho de boleta, mínimo 280. */
    fun timbreWidthDots(): Int = (PrintSettings.boleta.widthMm * 8).toInt().coerceAtLeast(280)

    /**
     * Construye el vale de boleta según el formato de la impresora de boletas (TSPL o ESC/POS).
     * En ESC/POS se agrega [saleBarcode], salvo que la boleta lleve timbre.
     *
     * [timbreRaster], si viene, se escala al ancho de la boleta y se incluye como imagen.
     */
    fun boletaBytes(
        data: ReceiptPrinter.ReceiptData,
        saleBarcode: String = "",
        timbreRaster: MonoRaster? = null,
    ): ByteArray {
        val widthMm = PrintSettings.boleta.widthMm
        // Boletas with a timbre print no sale barcode.
        val code = if (data.timbre) "" else saleBarcode
        // Twelve dots per character column, e.g. 48 columns give a 576-dot image.
        val timbre = timbreRaster?.let { it.scaledToWidth(PrintSettings.charsPerLine(PrintJobType.BOLETA) * 12) }
        return if (PrintSettings.isTspl(PrintJobType.BOLETA)) {
            TsplPrinter.formatReceipt(data, widthMm, timbre)
        } else {
            ReceiptPrinter.wrapEscPos(
                ReceiptPrinter.formatReceipt(data, widthMm, PrintSettings.charsPerLine(PrintJobType.BOLETA)),
                code, timbre
            )
        }
    }

    suspend fun printBoleta(
        data: ReceiptPrinter.ReceiptData,
        saleBarcode: String = "",
        timbreRaster: MonoRaster? = null,
    ): Boolean =
        send(PrintJobType.BOLETA, true) { boletaBytes(data, saleBarcode, timbreRaster) }

    /** Envía el pulso ESC/POS de apertura del cajón por la impresora de boletas. */
    suspend fun openCashDrawer(): Boolean {
        // Returns before touching the connection, since TSPL printers get no pulse.
        if (PrintSettings.isTspl(PrintJobType.BOLETA)) {
            println("[CashDrawer] No se envió el pulso: la impresora de boletas está configurada como TSPL.")
            return false
        }
        // Sends a fresh copy each time, so the shared pulse array is never handed out.
        val ok = send(PrintJobType.BOLETA, false) { cashDrawerPulse.copyOf() }
        if (!ok) println("[CashDrawer] No se pudo enviar el pulso a la impresora de boletas.")
        return ok
    }

    suspend fun printSticker(bytes: ByteArray): Boolean =
        send(PrintJobType.STICKER, false) { bytes }

    suspend fun printReport(lines: List<String>): Boolean =
        send(PrintJobType.BOLETA, true) {
            if (PrintSettings.isTspl(PrintJobType.BOLETA)) {
                TsplPrinter.formatTextReport(lines, PrintSettings.boleta.widthMm)
            } else {
                val cols = PrintSettings.charsPerLine(PrintJobType.BOLETA)
                val cmds = ReceiptPrinter.wrapEscPos(
                    lines.joinToString("\n") { line -> line.take(cols) }
                )
                cmds
            }
        }

    /**
     * Construye los bytes según el formato de la impresora destino (ESC/POS o TSPL), al momento de
     * enviar. [cutAfter] sólo aplica a ESC/POS.
     */
    private suspend fun send(
        type: PrintJobType,
        cutAfter: Boolean = false,
        buildBytes: () -> ByteArray,
    ): Boolean = ioLock.withLock {
        try {
            val address = resolveAddress(type)
            // Reconnects only when the target differs from the recorded address or the link
            // dropped, so consecutive jobs to the same printer reuse one connection.
            if (address != null && !(connectedAddress == address && BluetoothPrinterManager.isConnected())) {
                // Only one connection is held at a time, so switching printer types closes the
                // current one first.
                if (BluetoothPrinterManager.isConnected()) BluetoothPrinterManager.disconnect()
                // A failed open clears the address, so the next job retries instead of trusting a
                // stale link.
                connectedAddress = if (BluetoothPrinterManager.openPersistentConnection(address)) address else null
            }
            // Bytes are built after connecting, so the format follows the settings at send time.
            val bytes = buildBytes()
            println("[Print] $type -> ${address ?: "(conexion activa)"} formato=${if (PrintSettings.isTspl(type)) "TSPL" else "ESC/POS"} bytes=${bytes.size}")
            // With no configured or paired address, the job goes to whatever connection is already
            // open, or fails.
            val ok = if (BluetoothPrinterManager.isConnected()) {
                BluetoothPrinterManager.sendBytes(bytes)
            } else if (address != null) {
                BluetoothPrinterManager.connectAndPrint(address, bytes)
            } else false
            println("[Print] resultado: $ok")
            // The cut's own send result becomes the return value, so a printed job whose cut fails
            // still reports false.
            if (ok && cutAfter && !PrintSettings.isTspl(type)) {
                // Deja que la impresora procese el texto antes de enviar el corte.
                delay(600)
                val cut = ReceiptPrinter.CUT_BYTES
                if (BluetoothPrinterManager.isConnected()) BluetoothPrinterManager.sendBytes(cut)
                else if (address != null) BluetoothPrinterManager.connectAndPrint(address, cut)
                else false
            } else {
                ok
            }
        } catch (e: Exception) { false }
    }
}
