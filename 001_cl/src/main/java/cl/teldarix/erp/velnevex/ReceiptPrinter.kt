/*
 * Turns a sale into thermal-printer output in two stages. formatReceipt lays out a ReceiptData as
 * plain monospaced text, and wrapEscPos turns that text into ESC/POS bytes, adding a centered
 * CODE128 barcode and a timbre raster with its legend when they are given. Every text line is
 * built by the private center, row, line and sectionHeader helpers, all using one clamped column
 * count. wrapEscPos takes the String from formatReceipt and encodes it itself through cp437Bytes.
 * No state is kept between calls.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency

object ReceiptPrinter {
    /**
     * One item line; totalCents is printed as given and is never recomputed from quantity and
     * unitPriceCents.
     */
    data class ReceiptLine(
        val name: String,
        val quantity: Double,
        val unitPriceCents: Long,
        val totalCents: Long,
    )

    /**
     * Amounts are Long cents printed through formatCurrency. A blank optional string drops its
     * header line. taxIncluded chooses between a Neto/IVA breakdown and an "IVA incluido" note.
     * timbre hides both the ID line and the internal-document footer line.
     */
    data class ReceiptData(
        val businessName: String,
        val siteName: String,
        val documentType: String,
        val customerName: String,
        val paymentMethod: String,
        val salespersonName: String,
        val lines: List<ReceiptLine>,
        val subtotalCents: Long,
        val taxCents: Long,
        val totalCents: Long,
        val timestamp: String,
        val documentNumber: String = "",
        val cashReceivedCents: Long = 0L,
        val cashChangeCents: Long = 0L,
        val cajaName: String = "",
        val footerText: String = "",
        val taxIncluded: Boolean = true,
        val saleBarcode: String = "",
        val companyRut: String = "",
        val emissionMode: String = "",
        val timbre: Boolean = false,
    )

    /**
     * Formats receipt text for thermal printing.
     * @param widthMm paper width in mm, used to derive chars per line
     * @param colsOverride if >0, forces chars per line
     */
    fun formatReceipt(data: ReceiptData, widthMm: Float = 80f, colsOverride: Int = 0): String {
        val sb = StringBuilder()
        /**
         * A positive colsOverride wins over the width derived from widthMm. The clamp then bounds
         * both: an override of 100 becomes 80, and 10 becomes 16.
         */
        val width = if (colsOverride > 0) colsOverride else PrintSettings.autoCharsPerLine(widthMm)
        val w = width.coerceIn(16, 80)

        // Header institucional
        sb.appendLine(center(w, data.businessName.uppercase()))
        if (data.companyRut.isNotBlank()) sb.appendLine(center(w, "RUT ${data.companyRut}"))
        if (data.siteName.isNotBlank()) sb.appendLine(center(w, data.siteName))
        if (data.cajaName.isNotBlank()) sb.appendLine(center(w, data.cajaName))
        if (data.documentType.isNotBlank()) sb.appendLine(center(w, data.documentType.uppercase()))
        if (data.emissionMode.isNotBlank()) sb.appendLine(center(w, data.emissionMode))
        if (data.documentNumber.isNotBlank()) sb.appendLine(center(w, "Folio N° ${data.documentNumber}"))
        /**
         * The barcode ID is printed as text only when no timbre is used.
         */
        if (data.saleBarcode.isNotBlank() && !data.timbre) {
            sb.appendLine(center(w, "ID: ${data.saleBarcode}"))
            sb.appendLine()
        }
        sb.appendLine(center(w, data.timestamp))
        sb.appendLine(line(w, "="))

        // Datos de la venta
        if (data.customerName.isNotBlank() || data.salespersonName.isNotBlank() || data.paymentMethod.isNotBlank()) {
            sectionHeader(sb, w, "DATOS VENTA")
            if (data.customerName.isNotBlank()) sb.appendLine(row(w, "Cliente:", data.customerName))
            // Pago and Atendio are printed as a pair, with a missing value shown as "-".
            if (data.paymentMethod.isNotBlank() || data.salespersonName.isNotBlank()) {
                sb.appendLine(row(w, "Pago:", data.paymentMethod.ifBlank { "-" }))
                sb.appendLine(row(w, "Atendio:", data.salespersonName.ifBlank { "-" }))
            }
            // Change is shown only when some cash was received, so a zero or negative received
            // amount hides both rows.
            if (data.cashReceivedCents > 0) {
                sb.appendLine(row(w, "Recibido:", formatCurrency(data.cashReceivedCents)))
                sb.appendLine(row(w, "Vuelto:", formatCurrency(data.cashChangeCents)))
            }
        }

        // Items
        sectionHeader(sb, w, "DETALLE PRODUCTOS")
        /**
         * With w = 32, nameMax is 20, so a 25-char name prints as 20 chars plus "..". That is 22
         * chars on its own line, and the qty/price row goes beneath it.
         */
        val nameMax = w - 12 // reserve space for qty and price
        for (item in data.lines) {
            val name = if (item.name.length > nameMax) item.name.take(nameMax) + ".." else item.name
            sb.appendLine(name)
            val detail = "  ${formatQty(item.quantity)} x ${formatCurrency(item.unitPriceCents)}"
            sb.appendLine(row(w, detail, formatCurrency(item.totalCents)))
        }

        // Totales / Resumen
        sectionHeader(sb, w, "RESUMEN")
        /**
         * Only one of the two tax layouts can apply. Neither appears when taxCents is zero or
         * negative.
         */
        if (data.taxCents > 0 && !data.taxIncluded) {
            sb.appendLine(row(w, "Neto:", formatCurrency(data.subtotalCents)))
            sb.appendLine(row(w, "IVA 19%:", formatCurrency(data.taxCents)))
            sb.appendLine(line(w, "-"))
        }
        sb.appendLine(row(w, "TOTAL:", formatCurrency(data.totalCents)))
        if (data.taxIncluded && data.taxCents > 0) {
            sb.appendLine(row(w, "(IVA incluido):", formatCurrency(data.taxCents)))
        }
        sb.appendLine(line(w, "="))
        sb.appendLine()

        // Payment and footer
        sb.appendLine("Pago: ${data.paymentMethod}")

        sb.appendLine()
        /**
         * Each line of a multi-line footer is trimmed and then centered on its own.
         */
        val footer = data.footerText.ifBlank { "Gracias por su compra" }
        for (line in footer.split("\n")) {
            sb.appendLine(center(w, line.trim()))
        }
        if (!data.timbre) {
            sb.appendLine(center(w, "Documento interno Teldarix ERP"))
        }
        sb.appendLine()
        sb.appendLine()

        return sb.toString()
    }

    val CUT_BYTES: ByteArray = byteArrayOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x00)

    fun generateBarcodeEscPos(barcode: String): ByteArray {
        if (barcode.isBlank()) return ByteArray(0)
        val data = barcode.toByteArray(Charsets.US_ASCII)
        // GS k 73 n {B [data] (CODE128, code set B)
        return byteArrayOf(
            0x1D, 0x6B, 0x49, (data.size + 2).toByte(), 0x7B, 0x42,
        ) + data
    }

    /** ESC/POS GS v 0 — imagen raster centrada, enviada en bloques de hasta 64 líneas. */
    private fun rasterEscPos(raster: MonoRaster): ByteArray {
        // widthBytes is the byte length of one packed row. The rows array is read as height
        // consecutive rows of that length, so it must hold at least height * widthBytes bytes or
        // copyOfRange throws.
        val w = raster.widthBytes
        var out = byteArrayOf(0x1B, 0x61, 1)
        var y = 0
        while (y < raster.height) {
            // The image is split into GS v 0 blocks of at most 64 lines. With height 100 and
            // widthBytes 48, the headers carry 48,0,64,0 and then 48,0,36,0, followed by row bytes
            // 0..3072 and 3072..4800.
            val lines = minOf(64, raster.height - y)
            out += byteArrayOf(
                0x1D, 0x76, 0x30, 0x00,
                (w and 0xff).toByte(), ((w shr 8) and 0xff).toByte(),
                (lines and 0xff).toByte(), ((lines shr 8) and 0xff).toByte(),
            )
            out += raster.rows.copyOfRange(y * w, (y + lines) * w)
            y += lines
        }
        // Left alignment is restored so that the bytes which follow are not centered.
        out += byteArrayOf(0x1B, 0x61, 0x00)
        return out
    }

    /** CP437 — Latin españoles y timbre SII (á é í ó ú ñ Ñ º °). */
    private fun cp437Bytes(text: String): ByteArray {
        val map = mapOf(
            'á' to 0xA0, 'í' to 0xA1, 'ó' to 0xA2, 'ú' to 0xA3, 'ñ' to 0xA4,
            'Ñ' to 0xA5, 'ª' to 0xA6, 'º' to 0xA7, '¿' to 0xA8, '¡' to 0xAD,
            '«' to 0xAE, '»' to 0xAF, '°' to 0xF8, '·' to 0xFA,
            'é' to 0x82, 'É' to 0x90, 'ç' to 0x87, 'Ç' to 0x80, 'ü' to 0x81, 'Ü' to 0x9A,
            'ä' to 0x84, 'Ä' to 0x8E, 'ö' to 0x94, 'Ö' to 0x99,
            'à' to 0x85, 'è' to 0x8A, 'ë' to 0x89, 'ï' to 0x8B, 'î' to 0x8C,
            'ù' to 0x97, 'â' to 0x83, 'ê' to 0x88, 'ô' to 0x93,
            'û' to 0x96, 'å' to 0x86, 'æ' to 0x91, 'Æ' to 0x92,
            '£' to 0x9C, '¥' to 0x9D, '½' to 0xAB, '¼' to 0xAC,
            'Ó' to 0x4F, 'Á' to 0x41, 'Í' to 0x49, 'Ú' to 0x55,
            'À' to 0x41, 'È' to 0x45, 'Ì' to 0x49,
            'Â' to 0x41, 'Ê' to 0x45, 'Î' to 0x49,
            '–' to 0x2D, '—' to 0x2D, '“' to 0x22, '”' to 0x22,
            '‘' to 0x27, '’' to 0x27,
        )
        // Each char yields exactly one byte. ASCII passes through, chars in the map use their
        // listed code, and anything else becomes '?'.
        val out = ArrayList<Byte>(text.length)
        for (ch in text) {
            val code = when {
                // ASCII is tested before the map, so the map only matters for chars at 0x80 and
                // above.
                ch.code < 0x80 -> ch.code
                map[ch] != null -> map[ch]!!
                else -> 0x3F // ?
            }
            out.add(code.toByte())
        }
        return out.toByteArray()
    }

    /**
     * Wraps receipt text with ESC/POS initialization, optional barcode and optional timbre raster.
     * Uses Code page 437 (Latin/español: ñ, acentos).
     */
    fun wrapEscPos(
        receiptText: String,
        saleBarcode: String = "",
        timbreRaster: MonoRaster? = null,
    ): ByteArray {
        // ESC @ (init) + ESC M 0 (Font A) + CP437
        val init = byteArrayOf(0x1B, 0x40, 0x1B, 0x4D, 0x00, 0x1B, 0x74, 0x00)
        val textBytes = cp437Bytes(receiptText)
        // A blank barcode gives an empty array here, which makes the return below leave out the
        // whole centered barcode block.
        val barcodeBytes = generateBarcodeEscPos(saleBarcode)
        // Centrar código de barras bajo los datos
        val barcodeCtrl = byteArrayOf(0x1B, 0x61, 1) // ESC a 1 (center)
        val barcodeFull = barcodeCtrl + barcodeBytes + byteArrayOf(0x1B, 0x64, 0x02)
        val alignLeft = byteArrayOf(0x1B, 0x61, 0x00) // ESC a 0
        // The legend goes through the same cp437Bytes mapping as the body, so its accented
        // characters are not sent as UTF-8.
        val timbreBytes = timbreRaster?.let {
            val legend = "\n${TIMBRE_LEGEND_LINES.joinToString("\n")}\n"
            val legendBytes = cp437Bytes(legend)
            rasterEscPos(it) + byteArrayOf(0x1B, 0x61, 1) + legendBytes +
                byteArrayOf(0x1B, 0x64, 0x02) + alignLeft
        } ?: ByteArray(0)
        // The receipt text always comes first, and any barcode is placed before any timbre. The
        // trailing alignLeft resets the centering that the barcode block leaves active.
        return if (barcodeBytes.isNotEmpty()) {
            init + textBytes + barcodeFull + timbreBytes + alignLeft
        } else {
            init + textBytes + timbreBytes
        }
    }

    // Centra [text] en un ancho de [width] caracteres.
    private fun center(width: Int, text: String): String {
        // Only left padding is added, rounded down. "RESUMEN" in 32 columns gets 12 spaces. Text
        // wider than the width is neither padded nor cut.
        val pad = maxOf(0, (width - text.length) / 2)
        return " ".repeat(pad) + text
    }

    private fun line(width: Int, char: String = "-"): String =
        char.repeat(width)

    private fun row(width: Int, left: String, right: String): String {
        // With width 32, "TOTAL:" and a 10-char amount leave 16 spaces between them.
        val spaceNeeded = width - left.length - right.length
        return if (spaceNeeded > 0) {
            left + " ".repeat(spaceNeeded) + right
        } else {
            // When the two parts do not fit, or fit with no gap, left is cut so that one space
            // separates it from right. Example: 10 + 22 in 32 columns gives left.take(9) + " " +
            // right. If right alone is as wide as the line, left disappears and the line runs past
            // the width.
            left.take((width - right.length - 1).coerceAtLeast(0)) + " " + right
        }
    }

    /**
     * These lines are printed centered under the timbre raster by wrapEscPos.
     */
    val TIMBRE_LEGEND_LINES = listOf(
        "Timbre Electr\u00f3nico SII",
        "Res. N\u00b0 80 del 2014",
        "Verifique documento en www.sii.cl",
    )

    /**
     * Draws a title framed by two dashed rules, each as wide as the receipt.
     */
    private fun sectionHeader(sb: StringBuilder, width: Int, title: String) {
        sb.appendLine(line(width, "-"))
        sb.appendLine(center(width, title))
        sb.appendLine(line(width, "-"))
    }
}
