/*
 * Prints a receipt for a past sale and reports the outcome through shared Compose state. The
 * emitted flag picks the heading, fills in folio, issuer RUT and mode, and chooses the success
 * text. The PDF417 stamp is added only when the emission record is marked emitted and holds an
 * image.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

suspend fun printReceiptPreview(
    businessName: String,
    emitted: Boolean,
    sale: RecentSaleSummary,
    emission: MutableState<SaleEmission?>,
    printResult: MutableState<String>,
    printing: MutableState<Boolean>,
) {
    runCatching {
        // A blank business name falls back to the sale's site, and the receipt's siteName stays
        // empty, so the name prints once.
        val siteName = businessName.ifBlank { sale.siteName }
        val docType = if (emitted) "BOLETA ELECTRÓNICA" else "DOCUMENTO INTERNO"
        // Folio and issuer RUT stay empty for an unemitted sale, even when an emission record
        // exists.
        val folio = if (emitted) emission.value?.dteFolio?.toString().orEmpty() else ""
        val rutEmisor = if (emitted) emission.value?.rutEmisor.orEmpty() else ""
        val modalidad = if (emitted) {
            // Only "produccion" maps to production; null or any other value prints certification.
            val ambiente = emission.value?.ambiente
            "MODALIDAD: ${if (ambiente == "produccion") "PRODUCCIÓN" else "CERTIFICACIÓN"}"
        } else ""
        val receipt = ReceiptPrinter.ReceiptData(
            businessName = siteName,
            siteName = "",
            documentType = docType,
            customerName = sale.customerName.ifBlank { "Cliente" },
            paymentMethod = sale.paymentMethod.ifBlank { "—" },
            salespersonName = sale.salespersonName.ifBlank { "—" },
            lines = sale.items.map {
                ReceiptPrinter.ReceiptLine(
                    name = it.productName,
                    quantity = it.quantity,
                    unitPriceCents = it.unitPriceCents,
                    totalCents = it.totalPriceCents,
                )
            },
            subtotalCents = sale.subtotalCents.coerceAtLeast(0L),
            taxCents = sale.taxCents,
            totalCents = sale.totalCents,
            timestamp = sale.createdAt?.take(16)?.replace("T", " ").orEmpty(),
            documentNumber = folio,
            saleBarcode = sale.saleBarcode,
            companyRut = rutEmisor,
            emissionMode = modalidad,
            timbre = emitted,
        )
        val recentEmission = emission.value
        val rasterMaxDots = PrintJobs.timbreWidthDots()
        // The PDF417 stamp is only rasterized when the document was actually emitted.
        val pdf417Raster = if (recentEmission != null && recentEmission.emitted && recentEmission.pdf417.isNotBlank()) {
            decodePngToMonoRaster(recentEmission.pdf417, rasterMaxDots)
        } else null
        // A false result gives the generic error text, while a thrown exception is caught below
        // and its message is shown.
        val ok = PrintJobs.printBoleta(receipt, sale.saleBarcode, pdf417Raster)
        printResult.value = if (ok) {
            if (emitted) {
                "Boleta reimpresa · Folio ${emission.value?.dteFolio} con timbre"
            } else {
                "Documento interno reimpreso (sin boleta emitida)"
            }
        } else {
            "Error al imprimir"
        }
    }.onFailure { e ->
        printResult.value = e.message ?: "Error al imprimir"
    }
    // Runs after success and failure alike, because runCatching has already caught any exception.
    printing.value = false
}
