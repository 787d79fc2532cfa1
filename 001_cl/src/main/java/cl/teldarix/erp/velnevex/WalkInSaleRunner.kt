/*
 * Runs the work that follows a confirmed counter sale: it may request an electronic tax document,
 * prints a thermal receipt, and opens the cash drawer. Emission runs first because its result
 * supplies the folio, the issuer RUT and the PDF417 image that printing uses. Emission results
 * reach the UI only through the MutableState holders passed in: the document type is read from
 * one, and the dialog message and error flag are written to others. Printing happens only when
 * PrintJobs resolves a BOLETA printer address, while the drawer step depends only on the payment
 * label. One try block wraps all steps, so a thrown error is logged and the remaining steps are
 * skipped.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Proceso de fondo POST-confirmación de una venta de mostrador:
 *   - boleta/factura electrónica (si correspondía según medio de pago),
 *   - impresión térmica vía PrintJobs.printBoleta,
 *   - apertura de cajón si el pago es efectivo.
 *
 * Cualquier error se registra en consola, sin propagarse.
 */
internal suspend fun runWalkInSale(
        // flags y deps
        canEmit: Boolean,
        salesCfg: SalesConfig?,
        effectivePaymentMethod: String,
        // snapshots del recibo
        receiptItems: List<Pair<InventoryItemSummary, Int>>,
        receiptProductItems: List<Pair<PreparedProductSummary, Int>>,
        receiptComboItems: List<Pair<ComboSummary, Int>>,
        total: Long,
        businessId: String?,
        receiptAdjustCents: Long,
        receiptTimestamp: String?,
        businessName: String,
        receiptCustomer: String?,
        receiptPayment: String,
        receiptSalesperson: String,
        receiptNetSubtotal: Long,
        receiptTaxCents: Long,
        receiptGrossTotal: Long,
        receiptCashReceived: Long,
        receiptCashChange: Long,
        taxInc: Boolean,
        saleBarcode: String,
        // state holders
        topNavSelectedState: MutableState<String>,
        saleDialogMessageState: MutableState<String>,
        saleDialogIsErrorState: MutableState<Boolean>,
        // emisión
        apiBaseUrl: String,
        bootstrap: ErpBootstrap,
        saleId: String,
        customerRutState: MutableState<String>,
) {
    // The steps run in a fixed order: emission, then printing, then the drawer. An exception in an
    // earlier step prevents all later ones.
    try {
        // Boleta/factura electrónica, salvo que el medio de pago no emita boleta.
        val emitResult: EmitSaleResult? =
                if (canEmit) {
                    // The selected tab is uppercased so that the comparisons with "BOLETA" below
                    // are case-insensitive.
                    val docTypeRaw = topNavSelectedState.value.uppercase()
                    // Only a BOLETA can be held back by the payment-method setting. For example,
                    // "FACTURA" always emits, while "BOLETA" paid by a method that
                    // boletaEmitePorPago rejects does not.
                    val emitePorPago =
                            docTypeRaw != "BOLETA" || boletaEmitePorPago(salesCfg, effectivePaymentMethod)
                    // Skipping emission still counts as success: the dialog shows a non-error
                    // message, and the null result makes the receipt print as an internal
                    // document.
                    if (!emitePorPago) {
                        saleDialogMessageState.value =
                                "Venta registrada · Sin boleta — el medio de pago ${paymentKeyLabel(effectivePaymentMethod)} no emite boleta"
                        saleDialogIsErrorState.value = false
                        null
                    } else {
                        val docType = docTypeRaw
                        // Granel quantities are in thousandths. A qty of 1500 is sent as 1.5 in
                        // the item's weightUnit, with the unit price derived from 1.5 and the
                        // item's line total. Other items send the integer quantity and
                        // effectiveUnitPrice(qty).
                        val rawItems =
                                receiptItems.map { (item, qty) ->
                                    EmitSaleItemPayload(
                                            nombre = item.name,
                                            cantidad = if (item.isGranel) qty / 1000.0 else qty.toDouble(),
                                            precioUnitarioCents =
                                                    if (item.isGranel) {
                                                        // The price is computed from the line total rather
                                                        // than taken from a stored per-kilo price, so that
                                                        // quantity times unit price stays tied to what the
                                                        // receipt charges.
                                                        dteUnitPriceCents(qty / 1000.0, item.lineTotalCents(qty))
                                                    } else {
                                                        item.effectiveUnitPrice(qty)
                                                    },
                                            unidadMedida = if (item.isGranel) item.weightUnit else "unidad"
                                    )
                                } +
                                        receiptProductItems.map { (product, qty) ->
                                            EmitSaleItemPayload(
                                                    nombre = product.name,
                                                    cantidad = qty.toDouble(),
                                                    precioUnitarioCents = product.salePriceCents,
                                                    unidadMedida = product.saleUnit
                                            )
                                        } +
                                        receiptComboItems.map { (combo, qty) ->
                                            EmitSaleItemPayload(
                                                    nombre = combo.name,
                                                    cantidad = qty.toDouble(),
                                                    precioUnitarioCents = combo.priceCents,
                                                    unidadMedida = "combo"
                                            )
                                        }
                        // La diferencia con el total cobrado (descuento/redondeo) se absorbe
                        // en el último ítem.
                        val itemsForEmit = absorbRoundingIntoLastEmitItem(rawItems, total)
                        // El RUT del cliente solo se envía si el cajero escribió uno.
                        val effectiveRut =
                                customerRutState.value.takeIf { it.isNotBlank() }.orEmpty()
                        // runCatching turns any exception from the API call into null. The outer
                        // catch is therefore never reached by emission failures, and a null
                        // response is reported below as a connection error.
                        val emitResponse =
                                runCatching {
                                            ErpApi.emitSaleDocument(
                                                    baseUrl = apiBaseUrl,
                                                    accessToken = bootstrap.login.accessToken,
                                                    businessId = businessId.orEmpty(),
                                                    request =
                                                            EmitSaleRequest(
                                                                    saleId = saleId,
                                                                    documentType = docType,
                                                                    boletaType = "AFECTA",
                                                                    ambiente = EmissionSettings.mode,
                                                                    customerName = receiptCustomer.orEmpty(),
                                                                    customerRut = effectiveRut,
                                                                    paymentMethod = receiptPayment,
                                                                    items = itemsForEmit
                                                            )
                                            )
                                        }
                                        .getOrNull()
                        // The message covers three outcomes. No response gives the
                        // connection-error text. A response with ok set gives Boleta or Factura
                        // plus a TrackID suffix when one exists. Any other response shows the
                        // server's message.
                        val emitMsg =
                                emitResponse?.let { r ->
                                    if (r.ok) {
                                        // Any emitted docType other than "BOLETA" is labelled
                                        // Factura in the dialog.
                                        val label = if (docType == "BOLETA") "Boleta" else "Factura"
                                        val track =
                                                r.trackId?.let { " · TrackID $it" }.orEmpty()
                                        "Venta registrada · $label emitida$track"
                                    } else {
                                        "Venta registrada · NO emitida: ${r.message}"
                                    }
                                }
                                        ?: "Venta registrada · Error de conexión al emitir"
                        saleDialogMessageState.value = emitMsg
                        // The dialog is flagged as an error when the call failed or the server did
                        // not confirm emission.
                        saleDialogIsErrorState.value = emitResponse == null || !emitResponse.ok
                        // The response is returned even when ok is false. Printing checks ok
                        // itself, so a rejected document prints as internal.
                        emitResponse
                    }
                } else {
                    // When emission is disabled, no dialog state is written here and the receipt
                    // prints as internal.
                    null
                }

        // Impresión térmica: sin impresora configurada para boletas no se imprime.
        val emitted = emitResult?.ok == true
        // If no BOLETA printer resolves, the whole printing block is skipped, but the drawer step
        // below still runs.
        val printerAddr = PrintJobs.resolveAddress(PrintJobType.BOLETA)
        println("[ReceiptPrint] printerAddr=$printerAddr, emitted=$emitted")
        if (printerAddr != null) {
            // The emitted flag sets the header, the folio, the issuer label and the timbre flag.
            // Only a successful emission produces a numbered, stamped document.
            val docLabel = if (emitted) "BOLETA ELECTRÓNICA" else "DOCUMENTO INTERNO"
            // The emitted flag is true only when emitResult is non-null and ok, so the non-null
            // assertion is only evaluated in that case.
            val folio = if (emitted) emitResult!!.folio.toString() else ""
            // The issuer RUT is taken from any response, including a rejected one, and falls back
            // to an empty string when there is no response.
            val rutEmisor = emitResult?.rutEmisor ?: ""
            val emisorLabel = if (emitted) "Sistema de facturacion TIENDIX" else "Tiendix POS"
            val cajaName = SessionManager.getCajaName(businessId)
            val receiptFooter = salesCfg?.receiptFooter ?: ""

            // Receipt lines are built from the same snapshots as the emission items, but granel
            // lines use a different layout. The adjustment line is added at the end when it is
            // non-zero.
            val receiptLines =
                    receiptItems
                            .map { (item, qty) ->
                                val unitP = item.effectiveUnitPrice(qty)
                                val lineTotal = item.lineTotalCents(qty)
                                // A granel line prints as quantity 1 with the grams in its name.
                                // For example, qty 1500 becomes "name (1500g)" with unit price and
                                // total both equal to lineTotalCents(1500).
                                ReceiptPrinter.ReceiptLine(
                                        name = item.name + if (item.isGranel) " (${qty}g)" else "",
                                        quantity = if (item.isGranel) 1.0 else qty.toDouble(),
                                        unitPriceCents = if (item.isGranel) lineTotal else unitP,
                                        totalCents = lineTotal
                                )
                            } +
                                    receiptProductItems.map { (product, qty) ->
                                        ReceiptPrinter.ReceiptLine(
                                                name = product.name,
                                                quantity = qty.toDouble(),
                                                unitPriceCents = product.salePriceCents,
                                                totalCents = product.salePriceCents * qty
                                        )
                                    } +
                                    receiptComboItems.map { (combo, qty) ->
                                        ReceiptPrinter.ReceiptLine(
                                                name = combo.name,
                                                quantity = qty.toDouble(),
                                                unitPriceCents = combo.priceCents,
                                                totalCents = combo.priceCents * qty
                                        )
                                    } +
                                    if (receiptAdjustCents != 0L) {
                                        // The adjustment is printed with its sign unchanged, so a
                                        // discount of -500 shows as 1 × -500.
                                        listOf(
                                                ReceiptPrinter.ReceiptLine(
                                                        name = "Ajuste (descuento/redondeo)",
                                                        quantity = 1.0,
                                                        unitPriceCents = receiptAdjustCents,
                                                        totalCents = receiptAdjustCents
                                                )
                                        )
                                    } else {
                                        emptyList()
                                    }
            // The subtotal, tax and total come from the caller's snapshots and are not re-summed
            // from receiptLines.
            val receiptData =
                    ReceiptPrinter.ReceiptData(
                            businessName = businessName,
                            siteName = "",
                            documentType = docLabel,
                            customerName = receiptCustomer.orEmpty(),
                            paymentMethod = receiptPayment,
                            salespersonName = receiptSalesperson,
                            lines = receiptLines,
                            subtotalCents = receiptNetSubtotal,
                            taxCents = receiptTaxCents,
                            totalCents = receiptGrossTotal,
                            timestamp = receiptTimestamp!!,
                            documentNumber = folio,
                            cashReceivedCents = receiptCashReceived,
                            cashChangeCents = receiptCashChange,
                            cajaName = cajaName,
                            footerText = receiptFooter,
                            taxIncluded = taxInc,
                            saleBarcode = saleBarcode,
                            companyRut = rutEmisor,
                            timbre = emitted
                    )
            // Timbre PDF417: el PNG se decodifica a raster monocromo y se imprime
            // junto con la boleta.
            val rasterMaxDots = PrintJobs.timbreWidthDots()
            // The stamp image is decoded only for an emitted document with a non-blank pdf417
            // value, scaled to the timbre width in dots. Otherwise null is passed and the receipt
            // prints without a stamp.
            val rasterPdf417Dec = if (emitted) {
                emitResult!!.pdf417.takeIf { it.isNotBlank() }?.let { decodePngToMonoRaster(it, rasterMaxDots) }
            } else null
            // The print result is only logged: a failed print changes neither the dialog message
            // nor the drawer step.
            val printOk = PrintJobs.printBoleta(receiptData, saleBarcode, rasterPdf417Dec)
            println("[ReceiptPrint] result=$printOk, timbre=${rasterPdf417Dec != null}")
        }

        // Abrir cajón solo si el pago es en efectivo.
        if (isCashPayment(receiptPayment)) {
            // The drawer step checks receiptPayment, not effectivePaymentMethod. It runs whether
            // or not a document was emitted or a printer was found.
            PrintJobs.openCashDrawer()
        }
    } catch (e: Throwable) {
        // Catching Throwable keeps errors from escaping to the caller. The dialog state keeps
        // whatever was last written before the failure.
        println("[ReceiptPrint] ERROR: ${e.message}")
    }
}
