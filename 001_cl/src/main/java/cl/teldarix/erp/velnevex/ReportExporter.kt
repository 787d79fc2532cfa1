package cl.teldarix.erp.velnevex

import kotlin.text.Charsets

/**
 * Imprime y guarda informes.
 * JVM DESKTOP: imprime via un .html temporal abierto en el navegador predeterminado
 * (Desktop.browse) para que el usuario use Imprimir. Guarda el .pdf en ~/Downloads.
 */
object ReportExporter {

    /** No-op en desktop. */
    fun init(ctx: Any?) { }

    /** Abre el HTML en el navegador; el usuario imprime o cancela desde ahi. */
    fun printNative(title: String, html: String) {
        try {
            val tmp = java.io.File.createTempFile("teldarix_informe_", ".html")
            tmp.writeText(html, Charsets.UTF_8)
            java.awt.Desktop.getDesktop().browse(tmp.toURI())
        } catch (_: Exception) { /* sin escritorio o navegador: se ignora */ }
    }

    /** Guarda el PDF en la carpeta de Descargas del usuario y devuelve la ruta completa
     *  del archivo (o null si fallo). */
    fun savePdf(fileName: String, pdfBytes: ByteArray): String? {
        return try {
            // Every character outside the allowed set becomes "_", so the name stays a single file
            // inside Downloads; a blank name becomes "informe". Example: "Ventas 1/2" gives
            // "Ventas 1_2.pdf".
            val safe = fileName.replace(Regex("[^A-Za-z0-9áéíóúñÑ _-]"), "_")
                .ifBlank { "informe" } + ".pdf"
            val dir = java.io.File(System.getProperty("user.home") ?: ".", "Downloads").apply {
                if (!exists()) mkdirs()
            }
            val out = java.io.File(dir, safe)
            // An existing file with the same name is overwritten.
            out.writeBytes(pdfBytes)
            out.absolutePath
        } catch (_: Exception) { null }
    }
}
