/*
 * Builds TSPL command scripts for thermal label printers and returns them as UTF-8 bytes. The
 * scripts cover plain text reports, a test page, a calibration sheet, price stickers laid out by
 * flags or by positioned elements, and full sale receipts. Every script begins with SIZE, GAP,
 * DIRECTION, CLS and SET TEAR OFF, follows with TEXT, BAR, BOX, BARCODE or BITMAP commands, and
 * ends with PRINT. The object keeps one mutable paper width. formatTextReport, calibrationPrint
 * and formatReceipt set it before laying out, and the derived margins and column counts always
 * reflect the most recent of those calls. Layout estimates text width from fixed per-font
 * character widths, so centering and right alignment are approximate.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import kotlin.math.roundToInt

/**
 * TSPL/TSC label printer renderer.
 * Generates TSPL script scaled to the configured paper width (440 dots by default).
 */
object TsplPrinter {

    // ── Paper parameters ──────────────────────────────────────────
    // Default: 55mm * 8 dots/mm = 440 dots
    private var PAPER_WIDTH_DOTS = 440
    /**
     * Derived from the shared paper width on every read. At the default 440 dots this is 416 dots,
     * which addDashedRule uses as the span of its dashes.
     */
    private val PRINTABLE_WIDTH: Int
        get() = PAPER_WIDTH_DOTS - 24             // Safe printable width
    /**
     * Left and right margin in dots. It bounds centered text, boxes and dashed rules on both
     * sides.
     */
    private const val MARGIN = 12
    private const val TEXT_PAD_LEFT = 8
    private const val TEXT_PAD_RIGHT = 0
    /**
     * At 440 dots this is 428, the right edge that column counts are measured against.
     */
    private val TEXT_RIGHT_EDGE: Int
        get() = PAPER_WIDTH_DOTS - MARGIN - TEXT_PAD_RIGHT
    /**
     * Left x of every left-aligned text line, 20 dots from the paper edge.
     */
    private const val TEXT_START = MARGIN + TEXT_PAD_LEFT
    /**
     * At 440 dots this is 428 - 20 = 408 dots. cols() and addTwoColRow divide this width into
     * character columns.
     */
    private val TEXT_WIDTH: Int
        get() = TEXT_RIGHT_EDGE - TEXT_START

    // ── Accent replacement map ────────────────────────────────────
    private val ACCENT_MAP = mapOf(
        'á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o', 'ú' to 'u', 'ü' to 'u',
        'ñ' to 'n', 'Á' to 'A', 'É' to 'E', 'Í' to 'I', 'Ó' to 'O', 'Ú' to 'U',
        'Ü' to 'U', 'Ñ' to 'N', '°' to ' ', 'º' to ' ', 'ª' to ' '
    )

    /**
     * The order matters: accents are mapped before non-ASCII is stripped, so 'ñ' prints as 'n'
     * instead of disappearing. Quotes become apostrophes so they cannot close the quoted TEXT
     * argument, and any other character outside 0x20–0x7E, such as a curly quote, is dropped.
     */
    private fun escapeTspl(value: String): String {
        // TSPL TEXT parameters use double quotes as delimiters.
        return value.replace("\"", "'")
            .map { ACCENT_MAP[it] ?: it }
            .joinToString("")
            .replace(Regex("[^\\x20-\\x7E]"), "")         // keep printable ASCII only
    }

    /**
     * Per-font character width in dots, used to turn the text width into a column count. Fonts not
     * listed fall back to 10.
     */
    private fun charWidth(font: String): Int = when (font) {
        "3" -> 15
        "2" -> 11
        else -> 10
    }

    /**
     * For font "3" this differs from charWidth (13 versus 15), so a font-3 line is centered as
     * narrower than the width its column count assumes.
     */
    private fun charWidthCenter(font: String): Float = when (font) {
        "3" -> 13f   // Widths used only for centering
        "2" -> 11f
        else -> 10f
    }

    /**
     * The length is taken after escaping, so dropped characters do not widen the estimate.
     * Example: "Folio 123" in font "2" is 9 × 11 = 99 dots.
     */
    private fun centerWidth(text: String, font: String, xMul: Int = 1): Int {
        return (escapeTspl(text).length * charWidthCenter(font) * xMul).roundToInt()
    }

    /**
     * The vertical advance in dots after a line in each font. formatSticker repeats these same
     * values inline.
     */
    private fun lineHeight(font: String): Int = when (font) {
        "3" -> 32
        "2" -> 24
        else -> 20
    }

    /**
     * At 408 dots of text width this gives 40 columns for font "1", 37 for "2" and 27 for "3". The
     * floor of 10 keeps very narrow paper usable.
     */
    private fun cols(font: String): Int = maxOf(10, TEXT_WIDTH / charWidth(font))

    /**
     * Calculates X position to center text dynamically on paper.
     */
    private fun textX(text: String, font: String, centered: Boolean, xMul: Int = 1): Int {
        // Left-aligned text always starts at TEXT_START, whatever its length.
        if (!centered) return TEXT_START
        val w = centerWidth(text, font, xMul)
        // Example: 99 dots of text on 440-dot paper gives x = 170. Text wider than the paper is
        // pinned at MARGIN instead of going to a negative x.
        return maxOf(MARGIN, (PAPER_WIDTH_DOTS - w) / 2)
    }

    // ── Helpers ────────────────────────────────────────────────────

    private fun wrapText(text: String, maxCols: Int): List<String> {
        // Splitting on runs of whitespace and dropping blanks means leading, trailing and repeated
        // spaces never produce empty words.
        val words = text.split(Regex("\\s+")).filter { it.isNotBlank() }
        val lines = mutableListOf<String>()
        var current = ""
        for (word in words) {
            // The first word of each line is taken as it is, so a word longer than maxCols becomes
            // its own overlong line rather than being broken.
            if (current.isEmpty()) { current = word; continue }
            // Example with maxCols 5 and "a bb ccc": "a bb" (4) fits, "a bb ccc" (8) does not,
            // giving ["a bb", "ccc"].
            if ("$current $word".length <= maxCols) {
                current += " $word"
            } else {
                lines.add(current)
                current = word
            }
        }
        // Flushes the last partial line, which the loop only emits when the next word overflows.
        if (current.isNotBlank()) lines.add(current)
        // Empty or all-whitespace input yields one empty line, so callers still print one line and
        // advance y.
        return lines.ifEmpty { listOf("") }
    }

    // ── Full text report ──────────────────────────────────────────

    fun formatTextReport(lines: List<String>, widthMm: Float = 55f): ByteArray {
        // Converts at 8 dots per mm and clamps the width to 160–1200 dots. For example, 55 mm
        // gives 440, 80 mm gives 640 and 10 mm is raised to 160. This write changes the width seen
        // by every derived property afterwards.
        PAPER_WIDTH_DOTS = (widthMm * 8).toInt().coerceIn(160, 1200)

        val cmds = StringBuilder()
        val font = "1"
        val lh = lineHeight(font)
        // The label height in mm is computed from dots: 10 dots top, 20 per line and 12 bottom.
        // Ten lines give 222 / 8 = 27 mm. Short reports get at least 20 mm.
        val heightMm = ((10 + lines.size * lh + 12) / 8).coerceAtLeast(20)

        // The width in mm is truncated to a whole number, while PAPER_WIDTH_DOTS keeps the
        // 8-dots-per-mm value of the unclamped float.
        cmds.appendLine("SIZE ${widthMm.toInt()} mm,${heightMm} mm")
        cmds.appendLine("GAP 0 mm,0")
        cmds.appendLine("DIRECTION 0")
        cmds.appendLine("CLS")
        cmds.appendLine("SET TEAR OFF")

        var y = 10
        for (line in lines) {
            // Every line is left-aligned in font "1" at scale 1 and is not wrapped or truncated,
            // so long lines run past the right edge.
            cmds.appendLine("TEXT $TEXT_START,$y,\"$font\",0,1,1,\"${escapeTspl(line)}\"")
            y += lh
        }

        cmds.appendLine("PRINT 1,1")
        // Commands are newline-separated, and the bytes are ASCII in practice because escapeTspl
        // strips everything else.
        return cmds.toString().toByteArray(Charsets.UTF_8)
    }

    // ── Quick test print ──────────────────────────────────────────

    fun testPrint(printerName: String?, date: String, widthMm: Float = 55f): ByteArray {
        // Uses fixed coordinates and a fixed 50 mm height, and does not read or change the shared
        // paper width.
        val cmds = StringBuilder()
        cmds.appendLine("SIZE ${widthMm.toInt()} mm,50 mm")
        cmds.appendLine("GAP 0 mm,0")
        cmds.appendLine("DIRECTION 0")
        cmds.appendLine("CLS")
        cmds.appendLine("SET TEAR OFF")
        cmds.appendLine("TEXT 24,24,\"3\",0,1,1,\"PRUEBA DE IMPRESION\"")
        cmds.appendLine("TEXT 24,72,\"2\",0,1,1,\"TELDARIX ERP\"")
        // A null printer name is shown as "P1". The name and date pass through escapeTspl because
        // they are embedded inside quotes.
        cmds.appendLine("TEXT 24,112,\"2\",0,1,1,\"Impresora: ${escapeTspl(printerName ?: "P1")}\"")
        cmds.appendLine("TEXT 24,152,\"2\",0,1,1,\"Fecha: ${escapeTspl(date)}\"")
        cmds.appendLine("TEXT 24,192,\"2\",0,1,1,\"Estado: CONEXION EXITOSA\"")
        cmds.appendLine("PRINT 1,1")
        return cmds.toString().toByteArray(Charsets.UTF_8)
    }

    // ── Calibration print ────────────────────────────────────────────

    /**
     * Prints a calibration sheet: for each font a centered sample line with a
     * center marker, followed by centered bars of known widths (200 to 280 dots).
     */
    fun calibrationPrint(widthMm: Float = 55f): ByteArray {
        // Sets the shared width first, because textX below centers against it.
        PAPER_WIDTH_DOTS = (widthMm * 8).toInt().coerceIn(160, 1200)

        // The horizontal center of the paper, where a vertical marker is drawn for each font. It
        // can be compared with the visual center of the sample text.
        val cx = PAPER_WIDTH_DOTS / 2
        val fonts = listOf("1", "2", "3")
        val sampleText = "ABCDEFGHIJKLMNOPQRST"

        // Pre-compute: generate sections in order then build final label
        val sections = mutableListOf<String>()
        var y = 14

        for (font in fonts) {
            val lh = lineHeight(font)
            // The 20-character sample is centered using charWidthCenter. In font "1" at 440 dots
            // its estimated width is 200, so x = 120. Comparing the printed text with the
            // known-width bars below shows how far the estimate is off.
            val x = textX(sampleText, font, true)

            // Test text line
            sections.add("TEXT $x,$y,\"$font\",0,1,1,\"$sampleText\"")
            // Center marker mini-bar
            sections.add("BAR $cx,${y-4},1,${lh+8}")
            // Skips past the text plus 8 dots, because the marker bar starts 4 dots above the line
            // and extends 4 dots below it.
            y += lh + 8

            // Centered bars, each 20 dots wider than the previous
            for (dpc in 10..14) {
                // The bars are 200, 220, 240, 260 and 280 dots wide. Each is centered by (paper −
                // width) / 2 and is 2 dots tall on a 5-dot pitch.
                val w = dpc * 20
                val sx = (PAPER_WIDTH_DOTS - w) / 2
                val ey = y + 5
                sections.add("BAR $sx,$y,$w,2")
                y = ey
            }
            // After font "1" starting at y=14, the text ends at 42, the bars occupy 42–62, and the
            // next font starts at 79.
            y += 12
        }

        val cmds = StringBuilder()
        // The height is given as 0 mm, so the layout does not pass through a height computation.
        cmds.appendLine("SIZE ${widthMm.toInt()} mm,0 mm")
        cmds.appendLine("GAP 0 mm,0 mm")
        cmds.appendLine("DIRECTION 0")
        cmds.appendLine("CLS")
        cmds.appendLine("SET TEAR OFF")
        for (sec in sections) {
            cmds.appendLine(sec)
        }
        cmds.appendLine("PRINT 1,1")
        return cmds.toString().toByteArray(Charsets.UTF_8)
    }

    // ── Sticker print ─────────────────────────────────────────────

    /**
     * Generates TSPL for a price sticker/label with barcode.
     * Does NOT include RUT, "Gracias por su compra", or firma electrónica.
     */
    fun formatSticker(
        name: String,
        priceCents: Long,
        barcode: String,
        widthMm: Int = 40,
        heightMm: Int = 30,
        barcodeType: String = "128",
        showName: Boolean = true,
        showPrice: Boolean = true,
        showBarcode: Boolean = true,
        showBarcodeText: Boolean = true
    ): ByteArray {
        // Stickers compute their own dot sizes from the mm arguments and ignore the shared paper
        // width and its derived margins. A 40×30 mm sticker is 320×240 dots.
        val DOTS_PER_MM = 8
        val w = widthMm * DOTS_PER_MM
        val h = heightMm * DOTS_PER_MM
        val cmds = StringBuilder()

        cmds.appendLine("SIZE $widthMm mm,$heightMm mm")
        cmds.appendLine("GAP 2 mm,0")
        cmds.appendLine("DIRECTION 0")
        cmds.appendLine("CLS")
        cmds.appendLine("SET TEAR OFF")

        var y = 6
        val x = 8
        // Both the separator and the text stop 8 dots short of each edge, giving 304 dots at a 40
        // mm width.
        val maxTextW = w - 16

        // Product name (truncated, left-aligned; smaller font for longer names)
        if (showName && name.isNotBlank()) {
            // Names over 24 characters are cut to 22 plus "..", which keeps the result at 24
            // characters.
            val truncated = if (name.length > 24) name.take(22) + ".." else name
            // Anything longer than 14 characters after truncation drops to font "2". The height
            // step below matches lineHeight for that font.
            val fontSize = if (truncated.length > 14) "2" else "3"
            val fontH = when(fontSize) { "3" -> 32; "2" -> 24; else -> 20 }
            cmds.appendLine("TEXT $x,$y,\"${fontSize}\",0,1,1,\"${escapeTspl(truncated)}\"")
            y += fontH + 2
        }

        // Price (large)
        if (showPrice && priceCents > 0) {
            // Prices are shown in whole pesos with dot thousands separators. A zero or negative
            // price is skipped entirely.
            val price = formatPrice(priceCents)
            // The first "$" is a literal character in the Kotlin string, so the printed text is,
            // for example, "$12.345".
            cmds.appendLine("TEXT $x,$y,\"3\",0,1,1,\"$${escapeTspl(price)}\"")
            y += 34
        }

        // Separator line above the barcode
        if ((showName || showPrice) && showBarcode) {
            // The separator depends on the showBarcode flag only, so it is drawn even when the
            // barcode string is blank.
            y += 2
            val sepY = y
            cmds.appendLine("BAR $x,$y,$maxTextW,1")
            y = sepY + 6
        }

        // Barcode
        if (showBarcode && barcode.isNotBlank()) {
            val bcType = detectBarcodeType(barcode, barcodeType)
            // The barcode fills the remaining height, keeping 20 dots for the human-readable line
            // or 8 without it, clamped to 20–80. With a name, a price and a separator, y reaches
            // 82, and 240 − 82 − 20 = 138 is clamped to 80.
            val bcH = (h - y - if (showBarcodeText) 20 else 8).coerceIn(20, 80)
            // The two branches differ only in the readable-text flag (1 or 0) that follows the
            // barcode height.
            if (showBarcodeText) {
                cmds.appendLine("BARCODE $x,$y,\"$bcType\",$bcH,1,0,2,2,\"${escapeTspl(barcode)}\"")
            } else {
                cmds.appendLine("BARCODE $x,$y,\"$bcType\",$bcH,0,0,2,2,\"${escapeTspl(barcode)}\"")
            }
        }

        cmds.appendLine("PRINT 1,1")
        return cmds.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Renders a sticker from a StickerElement list.
     * Each element is positioned absolutely using mm coordinates converted to dots.
     */
    fun formatStickerFromElements(
        elements: List<StickerElement>,
        widthMm: Int,
        heightMm: Int
    ): ByteArray {
        // Element coordinates are in mm and are converted at 8 dots per mm. Fractional dots are
        // dropped by toInt, so x=2.6 mm becomes 20 dots.
        val DOTS_PER_MM = 8
        val cmds = StringBuilder()
        cmds.appendLine("SIZE $widthMm mm,$heightMm mm")
        cmds.appendLine("GAP 2 mm,0")
        cmds.appendLine("DIRECTION 0")
        cmds.appendLine("CLS")
        cmds.appendLine("SET TEAR OFF")

        for (el in elements) {
            // Elements are emitted in list order and each is positioned on its own, so overlapping
            // elements are not detected.
            val x = (el.x * DOTS_PER_MM).toInt()
            val y = (el.y * DOTS_PER_MM).toInt()

            when (el.type) {
                StickerElementType.NAME -> {
                    // A blank name prints the placeholder "Producto".
                    val text = el.text.ifBlank { "Producto" }
                    // Map font size pt to TSPL font number
                    val fontSize = when {
                        // The point size is mapped to a font number: up to 18 gives "1", up to 26
                        // gives "2", and larger gives "3".
                        el.fontSize <= 18 -> "1"
                        el.fontSize <= 26 -> "2"
                        else -> "3"
                    }
                    // Per-font character limits with no dependence on the element's width. A
                    // 30-character name in font "2" becomes 26 characters plus "..".
                    val maxChars = when (fontSize) { "3" -> 20; "2" -> 28; else -> 40 }
                    val display = if (text.length > maxChars) text.take(maxChars - 2) + ".." else text
                    cmds.appendLine("TEXT $x,$y,\"${fontSize}\",0,1,1,\"${escapeTspl(display)}\"")
                }
                StickerElementType.PRICE -> {
                    // The price text is printed as the element supplies it. Only a blank value is
                    // replaced, with "$0".
                    val price = el.text.ifBlank { "\$0" }
                    val fontSize = when {
                        el.fontSize <= 20 -> "2"
                        else -> "3"
                    }
                    cmds.appendLine("TEXT $x,$y,\"${fontSize}\",0,1,1,\"${escapeTspl(price)}\"")
                }
                StickerElementType.BARCODE -> {
                    val code = el.text
                    // A blank barcode element produces no command, because a BARCODE without data
                    // cannot be printed.
                    if (code.isNotBlank()) {
                        val bcType = detectBarcodeType(code, "128")
                        // The height in mm is converted to dots and clamped to 16–120. A 10 mm
                        // element gives 80 dots.
                        val bcH = (el.height * DOTS_PER_MM).toInt().coerceIn(16, 120)
                        val showText = if (el.showText) 1 else 0
                        cmds.appendLine("BARCODE $x,$y,\"$bcType\",$bcH,$showText,0,2,2,\"${escapeTspl(code)}\"")
                    }
                }
                StickerElementType.TEXT -> {
                    // Free text uses slightly lower thresholds than NAME (16 and 24), and its text
                    // is neither defaulted nor truncated.
                    val fontSize = when {
                        el.fontSize <= 16 -> "1"
                        el.fontSize <= 24 -> "2"
                        else -> "3"
                    }
                    cmds.appendLine("TEXT $x,$y,\"${fontSize}\",0,1,1,\"${escapeTspl(el.text)}\"")
                }
            }
        }

        cmds.appendLine("PRINT 1,1")
        return cmds.toString().toByteArray(Charsets.UTF_8)
    }

    private fun formatPrice(cents: Long): String {
        // Integer division drops the cents, so 1,234,599 cents becomes 12,345 pesos.
        val pesos = cents / 100
        // Inserts a dot every three digits from the right by reversing the string, chunking and
        // reversing again. "12345" becomes "54321", then "543.21", then "12.345".
        return pesos.toString().reversed().chunked(3).joinToString(".").reversed()
    }

    private fun detectBarcodeType(barcode: String, hint: String): String {
        val supported = listOf("EAN13", "EAN8", "128", "CODE128", "CODE39", "UPCA", "UPCE")
        val upper = hint.uppercase()
        // A supported hint always wins, and the default hint "128" is in the list. The
        // length-based detection below therefore only runs when the hint is outside this list.
        if (upper in supported) {
            return when (upper) {
                "CODE128" -> "128"
                "EAN13" -> "EAN13"
                "EAN8" -> "EAN8"
                "UPCA" -> "UPCA"
                else -> upper
            }
        }
        // Classifies purely by digit count: 13 digits gives EAN13, 8 gives EAN8 and 12 gives UPCA.
        // Anything else, including any non-digit, falls back to Code 128.
        val clean = barcode.trim()
        if (clean.length == 13 && clean.all { it.isDigit() }) return "EAN13"
        if (clean.length == 8 && clean.all { it.isDigit() }) return "EAN8"
        if (clean.length == 12 && clean.all { it.isDigit() }) return "UPCA"
        return "128"
    }

    // ── Receipt format ────────────────────────────────────────────

    fun formatReceipt(data: ReceiptPrinter.ReceiptData, widthMm: Float = 55f, timbreRaster: MonoRaster? = null): ByteArray {
        // Sets the shared width before any helper runs, because centering, columns, boxes and
        // rules all read it.
        PAPER_WIDTH_DOTS = (widthMm * 8).toInt().coerceIn(160, 1200)

        // Generate the commands into a list FIRST, then prepend SIZE header.
        val content = mutableListOf<String>()
        var y = 10
        val mainFont = "2"
        val smallFont = "1"
        val bigFont = "3"

        // Every receipt line goes through this helper or writes y directly. It places the text at
        // the current y, then advances y by the line height times the vertical scale, so later
        // commands land below it.
        fun addText(text: String, font: String = mainFont, centered: Boolean = false, xMul: Int = 1, yMul: Int = 1) {
            val x = textX(text, font, centered, xMul)
            content.add("TEXT $x,$y,\"$font\",0,$xMul,$yMul,\"${escapeTspl(text)}\"")
            y += lineHeight(font) * yMul
        }

        fun addTitle(text: String, font: String = bigFont) {
            // Double size is used only if the doubled estimate fits between the margins. At 440
            // dots in font "3", that allows up to 16 characters (16 × 26 = 416).
            val mul = if (centerWidth(text, font, 2) <= PAPER_WIDTH_DOTS - MARGIN * 2) 2 else 1
            addText(text, font, centered = true, xMul = mul, yMul = mul)
        }

        fun addWrapped(text: String, font: String = mainFont, centered: Boolean = false) {
            // The column count comes from TEXT_WIDTH, so wrapped lines fit the left-aligned area.
            // When centered is true, each wrapped piece is then centered on its own.
            val maxC = maxOf(8, cols(font))
            for (wrapped in wrapText(text, maxC)) {
                addText(wrapped, font, centered)
            }
        }

        // Absolutely right-justifies [value] at the right margin and starts [label] at the left margin.
        // If the text is too long to fit on ONE line without overlapping, it wraps cleanly to two lines
        // with the value right-justified on the second line.
        fun addRow(label: String, value: String, font: String = mainFont) {
            // Example in font "1" at 440 dots: maxCols is 40.
            val maxCols = maxOf(8, cols(font))
            val escapedLabel = escapeTspl(label)
            val escapedValue = escapeTspl(value)

            // The single space in the test guarantees at least one blank between label and value.
            // "Cliente:" with "Juan" is 13 ≤ 40, so 28 spaces pad the line to exactly 40 columns
            // and the value ends at the right edge.
            if (escapedLabel.length + 1 + escapedValue.length <= maxCols) {
                val spaces = maxCols - escapedLabel.length - escapedValue.length
                content.add("TEXT $TEXT_START,$y,\"$font\",0,1,1,\"$escapedLabel${" ".repeat(spaces)}$escapedValue\"")
                y += lineHeight(font)
            } else {
                // Wrap to two lines
                content.add("TEXT $TEXT_START,$y,\"$font\",0,1,1,\"${truncate(escapedLabel, maxCols)}\"")
                y += lineHeight(font)
                // In the two-line form the label and value are each truncated to maxCols, and the
                // value is padded on the left so that it ends at the right column.
                val clampedValue = truncate(escapedValue, maxCols)
                val spaces = maxOf(0, maxCols - clampedValue.length)
                content.add("TEXT $TEXT_START,$y,\"$font\",0,1,1,\"${" ".repeat(spaces)}$clampedValue\"")
                y += lineHeight(font)
            }
        }

        // Two columns side by side. Each column half-width.
        fun addTwoColRow(label1: String, value1: String, label2: String, value2: String, font: String = mainFont) {
            // At 408 dots of text width each column is 204 dots wide, and the second column starts
            // at x = 224.
            val halfW = TEXT_WIDTH / 2
            // One column is subtracted as a gutter. Font "1" gives 204 / 10 − 1 = 19 columns per
            // cell.
            val halfCols = maxOf(6, halfW / charWidth(font) - 1)
            val col1 = buildCell(halfCols, label1, value1)
            val col2 = buildCell(halfCols, label2, value2)

            content.add("TEXT $TEXT_START,$y,\"$font\",0,1,1,\"$col1\"")
            content.add("TEXT ${TEXT_START + halfW},$y,\"$font\",0,1,1,\"$col2\"")
            y += lineHeight(font)

            // These repeat the fit test in buildCell. When a cell overflows, buildCell shows only
            // the label, so the value moves to a second line under its own column.
            val col1Overflow = escapeTspl(label1).length + 1 + escapeTspl(value1).length > halfCols
            val col2Overflow = escapeTspl(label2).length + 1 + escapeTspl(value2).length > halfCols
            // The second line is added only if some cell overflowed. The side that fit gets an
            // empty TEXT so both columns stay on the same row.
            if (col1Overflow || col2Overflow) {
                val part1 = if (col1Overflow) truncate(escapeTspl(value1), halfCols) else ""
                val part2 = if (col2Overflow) truncate(escapeTspl(value2), halfCols) else ""
                content.add("TEXT $TEXT_START,$y,\"$font\",0,1,1,\"$part1\"")
                content.add("TEXT ${TEXT_START + halfW},$y,\"$font\",0,1,1,\"$part2\"")
                y += lineHeight(font)
            }
        }

        fun addGap(dots: Int = 3) {
            y += dots
        }

        fun addDashedRule() {
            // Dashes are drawn 1 dot tall from MARGIN to MARGIN + PRINTABLE_WIDTH on a 14-dot
            // pitch (8 on, 6 off). At 440 dots that is 30 dashes, with the last one at x = 418.
            y += 2
            var x = MARGIN
            val dashLen = 8
            val dashGap = 6
            while (x < MARGIN + PRINTABLE_WIDTH) {
                // The last segment is shortened so it cannot pass the printable edge.
                val segW = minOf(dashLen, MARGIN + PRINTABLE_WIDTH - x)
                content.add("BAR $x,$y,$segW,1")
                x += dashLen + dashGap
            }
            y += 5
        }

        // Draws a thin rectangle box around a section.
        fun withBox(padTop: Int = 5, padBottom: Int = 6, thickness: Int = 1, block: () -> Unit) {
            // The box is drawn after the block runs, because its bottom is only known once the
            // block has advanced y. The BOX command therefore follows the content in the command
            // list.
            y += padTop
            val boxTop = y
            block()
            y += padBottom
            val boxBottom = y
            // The box spans the full width between the margins, regardless of how wide the content
            // is. The 6 dots added afterwards separate it from the next section.
            content.add("BOX $MARGIN,$boxTop,${PAPER_WIDTH_DOTS - MARGIN},$boxBottom,$thickness")
            y += 6
        }

        // ── HEADER ────────────────────────────────────────────────
        addTitle(data.businessName.uppercase())

        // Each header field is printed only when non-blank, so missing data leaves no empty lines.
        if (data.companyRut.isNotBlank()) {
            addText("RUT ${data.companyRut}", mainFont, centered = true)
        }
        if (data.siteName.isNotBlank()) {
            addWrapped(data.siteName, mainFont, centered = true)
        }

        if (data.documentType.isNotBlank()) {
            val docTypeUpper = data.documentType.uppercase()
            addText(docTypeUpper, mainFont, centered = true)
        }
        
        if (data.emissionMode.isNotBlank()) {
            addText(data.emissionMode, smallFont, centered = true)
        }
        
        if (data.documentNumber.isNotBlank()) {
            val folioStr = "Folio ${data.documentNumber}"
            // boxTop is captured before addText advances y, so the box encloses exactly one line
            // of mainFont.
            y += 4
            val boxTop = y
            addText(folioStr, mainFont, centered = true)
            // Draw a tight, neat box around the Folio text
            val wText = centerWidth(folioStr, mainFont)
            val boxPad = 12
            // The box width is the text estimate plus 12 dots on each side, centered and clipped
            // to the margins. For "Folio 123" that gives bx1 = 158 and bx2 = 281.
            val bx1 = maxOf(MARGIN, (PAPER_WIDTH_DOTS - wText - boxPad * 2) / 2)
            val bx2 = minOf(PAPER_WIDTH_DOTS - MARGIN, bx1 + wText + boxPad * 2)
            content.add("BOX $bx1,$boxTop,$bx2,$y,1")
            y += 4
        }
        
        // The timestamp is always printed, even when blank.
        addText(data.timestamp, smallFont, centered = true)

        // ── SALE DETAILS BOX ──────────────────────────────────────
        if (data.customerName.isNotBlank() || data.salespersonName.isNotBlank() || data.paymentMethod.isNotBlank()) {
            // The sale details box appears only if at least one of customer, salesperson or
            // payment is present.
            withBox {
                addText("DATOS VENTA", smallFont, centered = true)
                addDashedRule()
                
                // Client
                if (data.customerName.isNotBlank()) {
                    addRow("Cliente:", data.customerName, smallFont)
                }
                
                // Payment & Clerk
                if (data.paymentMethod.isNotBlank() || data.salespersonName.isNotBlank()) {
                    // A missing side shows "-" so the two-column row keeps its layout when only
                    // one value is known.
                    addTwoColRow(
                        "Pago:", data.paymentMethod.ifBlank { "-" },
                        "Atendio:", data.salespersonName.ifBlank { "-" },
                        smallFont
                    )
                }
                
                // Cash Breakdown
                if (data.cashReceivedCents > 0L) {
                    // The received and change rows are printed only when cash received is
                    // positive. A zero change still prints.
                    addRow("Recibido:", formatCurrency(data.cashReceivedCents), smallFont)
                    addRow("Vuelto:", formatCurrency(data.cashChangeCents), smallFont)
                }
            }
        }

        // ── ITEMS BOX ─────────────────────────────────────────────
        withBox {
            addText("DETALLE PRODUCTOS", smallFont, centered = true)
            addDashedRule()
            
            // Each line prints its wrapped name, a detail row and a 2-dot gap. An empty line list
            // still draws the titled, boxed section.
            for (line in data.lines) {
                // 1. Full Product Name
                addWrapped(line.name, mainFont)
                
                // 2. Quantity x unit price, with the line total on the right
                val qtyDisplay = if (line.quantity >= 1000.0) {
                    // Quantities of 1000 or more are shown divided by 1000 with a "kg" suffix.
                    // 2000 prints "2 kg", and 1500 prints "1,50 kg" with a comma decimal.
                    val kg = line.quantity / 1000.0
                    val s = if (kg == kg.toLong().toDouble()) kg.toLong().toString() else "%.2f".format(kg).replace(".", ",")
                    "$s kg"
                } else {
                    // Whole quantities below 1000 print without a fraction, so 3.0 prints "3"
                    // while 2.5 keeps its Kotlin default form "2.5".
                    if (line.quantity == line.quantity.toLong().toDouble()) {
                        line.quantity.toLong().toString()
                    } else {
                        line.quantity.toString()
                    }
                }
                // smallFont for the detail row
                addRow(" $qtyDisplay x ${formatCurrency(line.unitPriceCents)}", formatCurrency(line.totalCents), smallFont)
                // A small spacer separates consecutive items inside the box.
                addGap(2)
            }
        }

        // ── TOTALS BOX ────────────────────────────────────────────
        withBox {
            addText("RESUMEN", smallFont, centered = true)
            addDashedRule()
            
            // The net and tax rows, with their rule, appear only when tax is positive. Otherwise
            // only the TOTAL row is shown.
            if (data.taxCents > 0L) {
                addRow("Neto:", formatCurrency(data.subtotalCents), smallFont)
                addRow("IVA 19%:", formatCurrency(data.taxCents), smallFont)
                addGap(1)
                addDashedRule()
            }
            // The total uses font "3" through addRow, so it gets 27 columns at 440 dots and fewer
            // characters fit before the value wraps.
            addRow("TOTAL:", formatCurrency(data.totalCents), bigFont)
        }

        // ── FOOTER & BARCODE ────────────────────────────────────────────
        if (!data.timbre) {
            addText("Gracias por su compra", smallFont, centered = true)
            addText("Documento interno Teldarix ERP", smallFont, centered = true)
        }

        // Barcode — drawn as a TSPL BARCODE command below the footer,
        // only for receipts without timbre.
        if (data.saleBarcode.isNotBlank() && !data.timbre) {
            // The sale barcode is printed only for receipts without timbre, in the same case where
            // the thank-you footer appears.
            addGap(4)
            
            val n = data.saleBarcode.length
            // The width estimate assumes 11 modules per character plus two extra symbols and 13
            // for the stop pattern. A 10-character code gives 12 × 11 + 13 = 145 modules.
            val modules = (n + 2) * 11 + 13  // total data+checksum+start/stop modules
            val barcodeWidthDots = modules * 2  // assume narrow=2
            // At a narrow width of 2 dots, 145 modules are 290 dots, so x = (440 − 290) / 2 = 75.
            // The x never goes below 12.
            val barcodeX = maxOf(12, (PAPER_WIDTH_DOTS - barcodeWidthDots) / 2)
            
            val cmd = "BARCODE $barcodeX,$y,\"128\",85,1,0,2,2,\"${escapeTspl(data.saleBarcode)}\""
            content.add(cmd)
            // Logs the exact command to standard output each time a sale barcode is printed.
            println("[TsplPrinter] barcode cmd: $cmd  width=$barcodeWidthDots centered at x=$barcodeX")
            y += 85
        }

        // ── BITMAP SECTION (Timbre) ────────────────────────────────────
        // The BITMAP header is written after the text commands, followed by
        // the raw raster rows, a newline, and then the PRINT footer.
        var bitmapCmd: String? = null
        var bitmapData: ByteArray? = null
        // The raster is not sent as a list entry. Only its BITMAP header is kept here, and the raw
        // rows are joined to the byte output at the end.
        if (timbreRaster != null) {
            // The bitmap starts at the current y position
            val bitmapY = y
            // BITMAP command: BITMAP x,y,widthBytes,height,mode,data
            // widthBytes = number of bytes per line (8 pixels per byte)
            val widthBytes = timbreRaster.widthBytes
            // The raster is 8 pixels per byte, so its width in dots is widthBytes × 8. It is
            // centered, or placed at x = 0 when it is as wide as the paper or wider.
            val bmpWidthDots = widthBytes * 8
            // Center the bitmap if it's narrower than paper
            val bx = if (bmpWidthDots >= PAPER_WIDTH_DOTS) 0
                      else maxOf(0, (PAPER_WIDTH_DOTS - bmpWidthDots) / 2)
            // The trailing comma is intentional. The row bytes are appended directly after this
            // text, with no newline in between.
            bitmapCmd = "BITMAP $bx,$bitmapY,$widthBytes,${timbreRaster.height},0,"
            // Advance y past the bitmap so legend text lands correctly
            y = bitmapY + timbreRaster.height + 6

            // Legend under the timbre
            ReceiptPrinter.TIMBRE_LEGEND_LINES.forEach { line -> addText(line, smallFont, centered = true) }
            // The legend lines are added to content after the bitmap header is built, but their y
            // is already below the raster. Their TEXT commands therefore land beneath the image
            // even though they precede it in the script.
            bitmapData = timbreRaster.rows
        }

        // ── BUILD FINAL OUTPUT ──────────────────────────────────────────
        // Label height adapts to the rendered content, with a 40 mm minimum.
        addGap(8)
        // The final y in dots plus 16 is converted to mm, with a floor of 40 mm. For example, y =
        // 600 gives 77 mm.
        val heightMm = maxOf(40, (y + 16) / 8)

        // SIZE/GAP/DIRECTION header comes before all drawing commands.
        val cmds = StringBuilder()
        // The SIZE header has to precede the drawing commands but depends on the final y. This is
        // why all content is collected in a list first.
        cmds.appendLine("SIZE ${widthMm.toInt()} mm,${heightMm} mm")
        cmds.appendLine("GAP 0 mm,0")
        cmds.appendLine("DIRECTION 0")
        cmds.appendLine("CLS")
        cmds.appendLine("SET TEAR OFF")
        for (c in content) {
            cmds.appendLine(c)
        }
        // Appended without appendLine so the raster bytes follow the header immediately.
        bitmapCmd?.let { cmds.append(it) }

        val header = cmds.toString().toByteArray(Charsets.UTF_8)
        // The footer uses CRLF line endings and repeats SET TEAR OFF, because it comes after the
        // binary raster data.
        val footer = "SET TEAR OFF\r\nPRINT 1,1\r\n".toByteArray(Charsets.UTF_8)
        // With a timbre, the layout is header text, then raw rows, then a newline, then the
        // footer. Without one, the footer follows the commands directly.
        return if (bitmapData != null) header + bitmapData + "\n".toByteArray() + footer else header + footer
    }

    /**
     * Builds a cell of "label value" if it fits in [halfCols] columns,
     * otherwise returns the truncated label alone.
     */
    private fun buildCell(halfCols: Int, label: String, value: String): String {
        // Both parts are escaped first, so the fit test uses the lengths that will actually print.
        val el = escapeTspl(label)
        val ev = escapeTspl(value)
        // Example with 19 columns: "Pago:" (5) + 1 + "Efectivo" (8) = 14 fits as "Pago: Efectivo".
        // A longer value leaves only the label here, and addTwoColRow prints the value on the next
        // line.
        return if (el.length + 1 + ev.length <= halfCols) {
            "$el $ev"
        } else {
            truncate(el, halfCols)
        }
    }

    /**
     * Returns text unchanged if it fits. Otherwise it keeps maxLen − 1 characters and adds a
     * period, so "abcdefg" with maxLen 5 becomes "abcd.".
     */
    private fun truncate(text: String, maxLen: Int): String {
        // A zero or negative limit yields an empty string rather than a lone period.
        if (maxLen <= 0) return ""
        return if (text.length <= maxLen) text
        else text.take(maxOf(1, maxLen - 1)) + "."
    }
}
