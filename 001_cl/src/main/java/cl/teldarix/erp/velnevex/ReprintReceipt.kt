/*
 * Reprints a past sale's receipt. It fetches the sale's emission record and builds ReceiptData
 * labelled as an electronic boleta when emitted or as an internal document otherwise. For emitted
 * sales it decodes the PDF417 stamp into a mono raster no wider than the printer's timbre width,
 * then sends everything to PrintJobs. The outcome text goes into printResult, and printing is
 * reset to false at the end.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import cl.teldarix.erp.core.ui.format.formatIsoToChilean

internal suspend fun reprintReceiptBoleta(
    apiBaseUrl: String,
    accessToken: String?,
    businessId: String?,
    sale: RecentSaleSummary,
    businessName: String,
    subtotalCents: Long,
    taxCents: Long,
    footerText: String,
    printResult: MutableState<String?>,
    printing: MutableState<Boolean>,
) {
    // Any exception from fetching, decoding or printing is caught here, and its message, or a
    // generic one, becomes printResult.
    runCatching {
        val emission = ErpApi.getSaleEmission(apiBaseUrl, accessToken.orEmpty(), businessId.orEmpty(), sale.id)
        // A null emission counts as not emitted, so the folio, rutEmisor and mode fields stay
        // blank.
        val emitted = emission?.emitted == true
        val receiptData = ReceiptPrinter.ReceiptData(
            businessName = businessName.ifBlank { sale.siteName },
            siteName = "",
            documentType = if (emitted) "BOLETA ELECTRÓNICA" else "DOCUMENTO INTERNO",
            customerName = sale.customerName.ifBlank { "Cliente" },
            paymentMethod = sale.paymentMethod.ifBlank { "—" },
            salespersonName = sale.salespersonName.ifBlank { "—" },
            lines = sale.items.map {
                ReceiptPrinter.ReceiptLine(it.productName, it.quantity, it.unitPriceCents, it.totalPriceCents)
            },
            subtotalCents = subtotalCents,
            taxCents = taxCents,
            totalCents = sale.totalCents,
            timestamp = formatIsoToChilean(sale.createdAt),
            documentNumber = if (emitted) emission?.dteFolio?.toString().orEmpty() else "",
            footerText = footerText,
            saleBarcode = sale.saleBarcode,
            companyRut = if (emitted) emission?.rutEmisor.orEmpty() else "",
            emissionMode = if (emitted) {
                "MODALIDAD: ${if (emission?.ambiente == "produccion") "PRODUCCIÓN" else "CERTIFICACIÓN"}"
            } else {
                ""
            },
            timbre = emitted,
        )
        val rasterMaxDots = PrintJobs.timbreWidthDots()
        // The stamp raster is built only for emitted sales with a non-blank pdf417 string, and
        // otherwise printBoleta gets null.
        val pdf417 = if (emitted && emission != null && emission.pdf417.isNotBlank()) {
            decodePngToMonoRaster(emission.pdf417, rasterMaxDots)
        } else {
            null
        }
        val ok = PrintJobs.printBoleta(
            data = receiptData,
            saleBarcode = sale.saleBarcode,
            timbreRaster = pdf417,
        )
        // A null emission is checked first so the folio is read only from a real emission; a
        // document the printer did not take is reported as such, emitted or not.
        printResult.value = when {
            emission == null -> "Error al consultar la emision"
            !ok -> "Error al reimprimir la boleta"
            !emitted -> "Documento interno reimpreso (sin boleta emitida)"
            else -> "Boleta reimpresa · Folio ${emission.dteFolio} con timbre"
        }
    }.onFailure { printResult.value = it.message ?: "Error al imprimir" }
    // This runs after runCatching, so the printing flag clears on success and on failure alike.
    printing.value = false
}
