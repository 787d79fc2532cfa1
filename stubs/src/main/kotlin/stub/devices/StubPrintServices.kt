// Stand-in for the receipt and label printers this machine lacks: a javax.print service provider
// (registered in META-INF/services/javax.print.PrintServiceLookup) offering the printers
// "STUB-ESCPOS" (receipts) and "STUB-TSPL-P1" (labels). The program reaches them as
// "print:STUB-ESCPOS" / "print:STUB-TSPL-P1", unchanged; each job's bytes are written to
// <dir>/<printer>-<n>.bin, where <dir> is the system property `stub.print.dir`, else the
// environment variable STUB_PRINT_DIR, else stubs/state/print.
package stub.devices

import java.io.File
import javax.print.Doc
import javax.print.DocFlavor
import javax.print.DocPrintJob
import javax.print.MultiDocPrintService
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.ServiceUIFactory
import javax.print.attribute.Attribute
import javax.print.attribute.AttributeSet
import javax.print.attribute.HashAttributeSet
import javax.print.attribute.HashPrintJobAttributeSet
import javax.print.attribute.HashPrintServiceAttributeSet
import javax.print.attribute.PrintJobAttributeSet
import javax.print.attribute.PrintRequestAttributeSet
import javax.print.attribute.PrintServiceAttribute
import javax.print.attribute.PrintServiceAttributeSet
import javax.print.event.PrintJobAttributeListener
import javax.print.event.PrintJobListener
import javax.print.event.PrintServiceAttributeListener

/** Printer names offered by the stand-in. */
val STUB_PRINTERS = listOf("STUB-ESCPOS", "STUB-TSPL-P1")

/** Folder the stand-in printers write their jobs to. */
fun stubPrintDir(): File = File(
    System.getProperty("stub.print.dir") ?: System.getenv("STUB_PRINT_DIR") ?: "stubs/state/print"
)

class StubPrintServiceLookup : PrintServiceLookup() {
    private val services = STUB_PRINTERS.map { StubPrintService(it) }

    override fun getPrintServices(flavor: DocFlavor?, attributes: AttributeSet?): Array<PrintService> =
        services.filter { flavor == null || it.isDocFlavorSupported(flavor) }.toTypedArray()

    override fun getPrintServices(): Array<PrintService> = services.toTypedArray()

    override fun getMultiDocPrintServices(flavors: Array<out DocFlavor>?, attributes: AttributeSet?): Array<MultiDocPrintService> =
        emptyArray()

    override fun getDefaultPrintService(): PrintService? = null
}

/** A raw printer: accepts bytes and appends each job as a new numbered file. */
class StubPrintService(private val printerName: String) : PrintService {
    private val flavors = arrayOf<DocFlavor>(DocFlavor.BYTE_ARRAY.AUTOSENSE)

    override fun getName() = printerName
    override fun createPrintJob(): DocPrintJob = StubPrintJob(this)
    override fun addPrintServiceAttributeListener(listener: PrintServiceAttributeListener?) {}
    override fun removePrintServiceAttributeListener(listener: PrintServiceAttributeListener?) {}
    /**
     * The attribute set is always empty and getAttribute gives null, so the PrinterName attribute
     * real services report is absent; only getName gives the name.
     */
    override fun getAttributes(): PrintServiceAttributeSet = HashPrintServiceAttributeSet()
    override fun <T : PrintServiceAttribute?> getAttribute(category: Class<T>?): T? = null
    override fun getSupportedDocFlavors(): Array<DocFlavor> = flavors.clone()
    override fun isDocFlavorSupported(flavor: DocFlavor?) = flavor in flavors
    override fun getSupportedAttributeCategories(): Array<Class<*>> = emptyArray()
    override fun isAttributeCategorySupported(category: Class<out Attribute>?) = false
    override fun getDefaultAttributeValue(category: Class<out Attribute>?): Any? = null
    override fun getSupportedAttributeValues(category: Class<out Attribute>?, flavor: DocFlavor?, attributes: AttributeSet?): Any? = null
    override fun isAttributeValueSupported(attrval: Attribute?, flavor: DocFlavor?, attributes: AttributeSet?) = false
    override fun getUnsupportedAttributes(flavor: DocFlavor?, attributes: AttributeSet?): AttributeSet? = attributes?.let { HashAttributeSet(it) }
    override fun getServiceUIFactory(): ServiceUIFactory? = null
    override fun toString() = "StubPrintService($printerName)"
}

private class StubPrintJob(private val service: StubPrintService) : DocPrintJob {
    override fun getPrintService(): PrintService = service
    override fun getAttributes(): PrintJobAttributeSet = HashPrintJobAttributeSet()
    /**
     * Job listeners are accepted and dropped, so no job events such as completion ever arrive,
     * unlike JDK printer jobs, which report them.
     */
    override fun addPrintJobListener(listener: PrintJobListener?) {}
    override fun removePrintJobListener(listener: PrintJobListener?) {}
    override fun addPrintJobAttributeListener(listener: PrintJobAttributeListener?, attributes: PrintJobAttributeSet?) {}
    override fun removePrintJobAttributeListener(listener: PrintJobAttributeListener?) {}

    override fun print(doc: Doc, attributes: PrintRequestAttributeSet?) {
        // The doc flavor is not checked: any byte array or byte stream is written, whereas JDK
        // print jobs reject flavors the service does not support.
        val bytes = when (val data = doc.printData) {
            is ByteArray -> data
            else -> doc.streamForBytes?.readBytes() ?: throw javax.print.PrintException("Formato no soportado: ${doc.docFlavor}")
        }
        val dir = stubPrintDir().apply { mkdirs() }
        synchronized(StubPrintJob::class.java) {
            val n = (dir.listFiles { f -> f.name.startsWith("${service.name}-") }?.size ?: 0) + 1
            File(dir, "${service.name}-$n.bin").writeBytes(bytes)
        }
    }
}
