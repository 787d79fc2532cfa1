package cl.teldarix.erp.velnevex

import javax.print.DocFlavor
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.JobName

/** Datos de un trabajo de impresión de un comprobante en PDF. */
data class PrinterJobMetadata(
    val title: String,
    val businessName: String,
    val createdAt: String?,
    val customerName: String,
    val itemCount: Int,
    val totalFormatted: String,
    val barcode: String?,
    val detailLines: List<String>,
)

/** Envía PDFs a la impresora predeterminada del sistema (CUPS en Linux). */
object PrinterManager {
    fun printPdf(pdfBytes: ByteArray, metadata: PrinterJobMetadata) {
        val service = PrintServiceLookup.lookupDefaultPrintService()
            ?: throw IllegalStateException("No hay una impresora del sistema configurada")
        val attrs = HashPrintRequestAttributeSet().apply { add(JobName(metadata.title, null)) }
        service.createPrintJob().print(SimpleDoc(pdfBytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), attrs)
    }
}
