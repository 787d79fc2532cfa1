/*
 * Builds a fixed demo receipt and sends it through PrintJobs.printBoleta, so a test print takes
 * the same path as a real receipt.
 */
package cl.teldarix.erp.velnevex

/** Envia una boleta demo al flujo real de impresion. */
internal suspend fun testBoleta() {
    // All amounts are in cents and add up: one line at 1000, with subtotal 840 plus tax 160 equal
    // to totalCents 1000. The timestamp is the current local time in dd/MM/yyyy HH:mm.
    PrintJobs.printBoleta(
        ReceiptPrinter.ReceiptData(
            businessName = "Prueba de impresion",
            siteName = "",
            documentType = "DOCUMENTO INTERNO",
            customerName = "Cliente prueba",
            paymentMethod = "EFECTIVO",
            salespersonName = "Sistema",
            lines = listOf(
                ReceiptPrinter.ReceiptLine(
                    name = "Item de prueba",
                    quantity = 1.0,
                    unitPriceCents = 1000,
                    totalCents = 1000
                )
            ),
            subtotalCents = 840,
            taxCents = 160,
            totalCents = 1000,
            timestamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")),
            footerText = "Prueba\nConfiguracion"
        )
    )
}
