package cl.teldarix.erp.velnevex

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.ByteArrayOutputStream

private const val PDF_MARGIN = 36f
private const val PDF_FONT_SIZE = 9f
private const val PDF_LEADING = 11f

/**
 * PDF A4 de líneas de ancho fijo (ReportExportData.toPdfLines, 95 columnas) en Courier; las
 * líneas que no caben en una página siguen en la próxima. Un carácter que la fuente no puede
 * escribir sale como "?".
 */
fun renderPdf(lines: List<String>): ByteArray {
    val font = PDType1Font(Standard14Fonts.FontName.COURIER)
    fun printable(line: String) = line.map { c ->
        if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?'
    }.joinToString("")
    val perPage = ((PDRectangle.A4.height - 2 * PDF_MARGIN) / PDF_LEADING).toInt()
    PDDocument().use { doc ->
        lines.ifEmpty { listOf("") }.chunked(perPage).forEach { pageLines ->
            val page = PDPage(PDRectangle.A4)
            doc.addPage(page)
            PDPageContentStream(doc, page).use { content ->
                content.beginText()
                content.setFont(font, PDF_FONT_SIZE)
                content.setLeading(PDF_LEADING)
                content.newLineAtOffset(PDF_MARGIN, PDRectangle.A4.height - PDF_MARGIN - PDF_FONT_SIZE)
                pageLines.forEach { line ->
                    content.showText(printable(line))
                    content.newLine()
                }
                content.endText()
            }
        }
        return ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }
}
