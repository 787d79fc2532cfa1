/*
 * Prints a one-text test sticker sized from the configured sticker width, formatted to TSPL by
 * TsplPrinter and sent via PrintJobs.printSticker.
 */
package cl.teldarix.erp.velnevex

import kotlin.math.roundToInt

/** Envia un sticker demo usando el formateador TSPL. */
internal suspend fun testSticker() {
    // Rounds and clamps to 20–200, e.g. 57.6 gives 58 and 250 gives 200.
    val widthMm = PrintSettings.sticker.widthMm.roundToInt().coerceIn(20, 200)
    // The text starts at x = 2 and is widthMm - 4 wide, so it ends 2 units before the edge.
    PrintJobs.printSticker(
        TsplPrinter.formatStickerFromElements(
            elements = listOf(
                StickerElement(
                    id = 1,
                    type = StickerElementType.TEXT,
                    text = "Prueba ${widthMm}mm",
                    x = 2f,
                    y = 4f,
                    rotation = 20,
                    width = (widthMm - 4).toFloat(),
                    fontSize = 20,
                    bold = true
                )
            ),
            widthMm = widthMm,
            heightMm = 30
        )
    )
}
