package cl.teldarix.erp.velnevex

/** Envia una boleta demo al flujo real de impresion. */
internal suspend fun testBoleta() {
    // Amounts are in cents: 1 × 1000 gives the 1000 line total, and neto 840 plus tax 160 (about
    // 19% of 840) equals the 1000 total.
    PrintJobs.printBoleta(
        ReceiptPrinter.ReceiptData(
            header = "Prueba de impresion",
            headerLine2 = "",
            saleTypeLabel = "DOCUMENTO INTERNO",
            customer = "Cliente prueba",
            paymentLabel = "EFECTIVO",
            seller = "Sistema",
            lines = listOf(
                ReceiptPrinter.ReceiptLine(
                    name = "Item de prueba",
                    qty = 1.0,
                    unitCents = 1000,
                    lineTotalCents = 1000
                )
            ),
            netoCents = 840,
            taxCents = 160,
            totalCents = 1000,
            footer = "Prueba",
            footerLine2 = "Configuracion"
        )
    )
}
