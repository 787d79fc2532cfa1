package cl.teldarix.erp.velnevex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Configuración general de impresión (compartida por todos los flujos: carrito/POS,
 * recepción). Cubre boleta y etiquetas: cada uno con ancho de papel e
 * impresora propios.
 */
object PrintSettings {
    val BOLETA_PRESETS = listOf(50f, 60f, 80f)
    val STICKER_PRESETS = listOf(40f, 58f)

    /**
     * Defaults stay in place until load() replaces them. The setters are private so that every
     * change goes through save().
     */
    var boleta by mutableStateOf(PrintProfile(widthMm = 80f)); private set
    var sticker by mutableStateOf(PrintProfile(widthMm = 40f)); private set

    /**
     * Runs on first access to the object, so saved values apply before any profile is read.
     */
    init { load() }

    fun profile(type: PrintJobType): PrintProfile = when (type) {
        PrintJobType.BOLETA -> boleta
        PrintJobType.STICKER -> sticker
    }

    fun setWidth(type: PrintJobType, widthMm: Float) {
        // Out-of-range widths are clamped: 10 becomes 20 and 250 becomes 200.
        val w = widthMm.coerceIn(20f, 200f)
        when (type) {
            // The override is kept only when the clamped width equals the current width.
            PrintJobType.BOLETA -> boleta = boleta.copy(
                widthMm = w,
                // Si cambia el ancho, descartamos el override: que vuelva a autocalcular
                charsPerLineOverride = if (boleta.widthMm == w) boleta.charsPerLineOverride else 0)
            PrintJobType.STICKER -> sticker = sticker.copy(
                widthMm = w,
                charsPerLineOverride = if (sticker.widthMm == w) sticker.charsPerLineOverride else 0)
        }
        // Each setter saves the whole record, with both profiles together.
        save()
    }

    fun setPrinter(type: PrintJobType, address: String, name: String) {
        when (type) {
            PrintJobType.BOLETA -> boleta = boleta.copy(printerAddress = address, printerName = name)
            PrintJobType.STICKER -> sticker = sticker.copy(printerAddress = address, printerName = name)
        }
        save()
    }

    /** Columnas por línea, calibrables. 0 = usar autocálculo según el ancho. */
    fun setCharsPerLine(type: PrintJobType, cols: Int) {
        // 0 means no override, and values above 80 are clamped to 80.
        val c = cols.coerceIn(0, 80)
        when (type) {
            PrintJobType.BOLETA -> boleta = boleta.copy(charsPerLineOverride = c)
            PrintJobType.STICKER -> sticker = sticker.copy(charsPerLineOverride = c)
        }
        save()
    }

    /** Columnas por defecto según el ancho del papel. */
    fun autoCharsPerLine(widthMm: Float): Int {
        // Other widths use (width - 10) / 1.5, so 50 mm gives 26. Results are clamped to 16..80,
        // so 20 mm gives 16 instead of 6 and 200 mm gives 80.
        val cols = when {
            widthMm in 78f..82f -> 48        // formato estándar 80 mm
            widthMm in 56f..62f -> 32        // 58 mm
            else -> ((widthMm - 10f) / 1.5f).toInt()
        }
        return cols.coerceIn(16, 80)
    }

    /** Formato del comando de impresión (ESC/POS, TSPL o Automático). */
    fun setFormat(type: PrintJobType, format: PrintFormat) {
        when (type) {
            PrintJobType.BOLETA -> boleta = boleta.copy(format = format)
            PrintJobType.STICKER -> sticker = sticker.copy(format = format)
        }
        save()
    }

    /**
     * ¿Debe imprimirse en TSPL (etiquetero industrial) en vez de ESC/POS (térmica)?
     * - TSPL / ESC/POS: decisión explícita del usuario.
     * - AUTO: heurística por nombre de la impresora (el configurado para ese tipo o
     *   el emparejado). Si no hay nombre, se consulta la detección de la impresora emparejada.
     */
    fun isTspl(type: PrintJobType): Boolean = when (profile(type).format) {
        PrintFormat.TSPL -> true
        PrintFormat.ESC_POS -> false
        PrintFormat.AUTO -> {
            // An empty configured name falls back to the paired printer's name, which can also be
            // empty.
            val name = profile(type).printerName.trim().lowercase().ifBlank {
                BluetoothPrinterManager.pairedPrinterName?.trim()?.lowercase().orEmpty()
            }
            when {
                // Nombre legado: P1/TSPL -> TSPL
                name.startsWith("p1") || name.contains("tspl") -> true
                // A name that is present but doesn't match never falls back to printer detection.
                name.isNotEmpty() -> false
                else -> BluetoothPrinterManager.isTsplPrinter()
            }
        }
    }

    /** Columnas por línea efectivas (override o autocálculo). */
    fun charsPerLine(type: PrintJobType): Int {
        val p = profile(type)
        // Any positive override wins over the width-based value.
        return if (p.charsPerLineOverride > 0) p.charsPerLineOverride else autoCharsPerLine(p.widthMm)
    }

    /** Carga la configuración guardada en la sesión. */
    private fun load() {
        // Any failure keeps the current values.
        try {
            val parts = SessionManager.getPrintSettings().split("\n")
            // Fields are read by position, and nothing loads with fewer than 6. Records with 6 or
            // 7 fields get an override of 0, and those with 8 or 9 get AUTO.
            if (parts.size >= 6) {
                boleta = PrintProfile(
                    widthMm = parts[0].toFloatOrNull() ?: 80f,
                    printerAddress = parts[1], printerName = parts[2],
                    charsPerLineOverride = if (parts.size >= 8) parts[6].toIntOrNull() ?: 0 else 0,
                    format = if (parts.size >= 10) parseFormat(parts[8]) else PrintFormat.AUTO)
                sticker = PrintProfile(
                    widthMm = parts[3].toFloatOrNull() ?: 40f,
                    printerAddress = parts[4], printerName = parts[5],
                    charsPerLineOverride = if (parts.size >= 8) parts[7].toIntOrNull() ?: 0 else 0,
                    format = if (parts.size >= 10) parseFormat(parts[9]) else PrintFormat.AUTO)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Unknown or blank names map to AUTO and don't fail the load.
     */
    private fun parseFormat(raw: String): PrintFormat = try {
        PrintFormat.valueOf(raw.trim())
    } catch (_: Exception) {
        // Valor desconocido: AUTO
        PrintFormat.AUTO
    }

    /** Persiste la configuración en la sesión.
     *  Orden de campos: ancho boleta, printer dirección, printer nombre,
     *  ancho etiqueta, printer dirección, printer nombre, cols boleta, cols etiqueta,
     *  formato boleta, formato etiqueta. */
    private fun save() {
        try {
            // The order must match the indices read in load(): 0–2 boleta, 3–5 sticker, 6–7
            // overrides, 8–9 formats.
            SessionManager.savePrintSettings(listOf(
                boleta.widthMm.toString(), boleta.printerAddress, boleta.printerName,
                sticker.widthMm.toString(), sticker.printerAddress, sticker.printerName,
                boleta.charsPerLineOverride.toString(), sticker.charsPerLineOverride.toString(),
                boleta.format.name, sticker.format.name,
            ).joinToString("\n"))
        } catch (_: Exception) {
        }
    }
}
