/*
 * Records an internal consumption as a sale from the currently selected items. On success it may
 * print a receipt, then clears the selection, the note and the loading flag. A single invoke call
 * reads the shared MutableState values when it runs and writes its outcome into the three dialog
 * states, hiding the dialog after inline two-second delays. If the sale fails, the selection and
 * note stay as they are and only the loading flag is cleared. A print problem never undoes a sale
 * that was already recorded.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Registers an internal consumption as a sale, prints a receipt when a
 * receipt printer is configured, and shows the outcome in the sale dialog.
 */
internal class ConsumptionSale(
    private val consumptionTypes: List<Triple<String, String, ImageVector>>,
    private val consumptionTypeState: androidx.compose.runtime.MutableState<String>,
    private val selectedColacionState: androidx.compose.runtime.MutableState<ColacionSummary?>,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val businessId: String?,
    private val currentSalespersonName: String,
    private val selectedItemsState: androidx.compose.runtime.MutableState<List<Pair<InventoryItemSummary, Int>>>,
    private val onSaleComplete: () -> Unit,
    private val saleDialogMessageState: androidx.compose.runtime.MutableState<String>,
    private val saleDialogIsErrorState: androidx.compose.runtime.MutableState<Boolean>,
    private val saleDialogVisibleState: androidx.compose.runtime.MutableState<Boolean>,
    private val businessName: String,
    private val total: Long,
    private val noteTextState: androidx.compose.runtime.MutableState<String>,
    private val saleLoadingState: androidx.compose.runtime.MutableState<Boolean>
) {
    /**
     * Suspends on every path. The call takes about two seconds normally, or four when the printer
     * reports failure, because each delay runs inline rather than in a launched job.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val selectedColacionValue = selectedColacionState.value
        // A personal colacion with a selection gives "Colacion: <name>". Otherwise the label of
        // the matching consumption type is used, or "Consumo interno" when no type matches. For
        // example, COLACION_PERSONAL with nothing selected falls through to the type lookup.
        val effectiveCustomerName = if (consumptionTypeState.value == "COLACION_PERSONAL" && selectedColacionValue != null) {
            "Colacion: ${selectedColacionValue.name}"
        } else {
            consumptionTypes.find { it.first == consumptionTypeState.value }?.second ?: "Consumo interno"
        }
        // Any exception thrown by createSale becomes a failure result, so the else branch can show
        // its message instead of crashing the caller.
        val result = runCatching {
            ErpApi.createSale(
                baseUrl = apiBaseUrl,
                accessToken = bootstrap.login.accessToken,
                businessId = businessId.orEmpty(),
                documentType = if (bootstrap.overview.emissionTier == "none") "INTERNO" else "BOLETA",
                customerName = effectiveCustomerName,
                customerRut = "",
                paymentMethod = "CONSUMO_INTERNO",
                salespersonName = currentSalespersonName,
                taxRate = 0.0,
                lines = selectedItemsState.value.map { (item, qty) -> inventorySaleLineMap(item, qty) }
            )
        }

        if (result.isSuccess) {
            saleDialogMessageState.value = "Consumo registrado correctamente"
            saleDialogIsErrorState.value = false
            saleDialogVisibleState.value = true
            // Print a receipt only when a receipt printer is configured
            val printedItems = selectedItemsState.value.toList()
            val printTimeStr = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
            val consumptionTypeLabel = consumptionTypes.find { it.first == consumptionTypeState.value }?.second ?: ""
            // Printing has its own runCatching, so a thrown print error is only logged and the
            // success cleanup still runs.
            runCatching {
                val address = PrintJobs.resolveAddress(PrintJobType.BOLETA)
                // A null address means no boleta printer is configured, and printing is skipped
                // without any message.
                if (address != null) {
                    val printed = PrintJobs.printBoleta(
                        ReceiptPrinter.ReceiptData(
                            businessName,
                            "",
                            "CONSUMO - $consumptionTypeLabel",
                            "Consumo interno",
                            "N/A",
                            currentSalespersonName,
                            printedItems.map { (item, qty) ->
                                val up = item.effectiveUnitPrice(qty)
                                // For granel items qty is grams. With 250, the name gets "
                                // (250g)", the quantity is 1 and the unit price equals the line
                                // total, so quantity times price still matches totalCents.
                                val lt = item.lineTotalCents(qty)
                                ReceiptPrinter.ReceiptLine(
                                    name = item.name + if (item.isGranel) " (${qty}g)" else "",
                                    quantity = if (item.isGranel) 1.0 else qty.toDouble(),
                                    unitPriceCents = if (item.isGranel) lt else up,
                                    totalCents = lt
                                )
                            },
                            total,
                            0L,
                            total,
                            printTimeStr,
                            cajaName = SessionManager.getCajaName(businessId),
                            footerText = bootstrap.overview.salesConfig?.receiptFooter ?: "",
                            taxIncluded = bootstrap.overview.salesConfig?.taxIncluded ?: true
                        )
                    )
                    // When printBoleta returns false, the success message is replaced by an error
                    // for two seconds. The dialog then stays hidden through the following shared
                    // delay, about four seconds in all.
                    if (!printed) {
                        saleDialogMessageState.value = "Consumo exitoso, pero fallo la impresion"
                        saleDialogIsErrorState.value = true
                        saleDialogVisibleState.value = true
                        delay(2000)
                        saleDialogVisibleState.value = false
                    }
                }
            }.onFailure { println("[ReceiptPrint] Consumo print failed: ${it.message}") }
            // The selection, the note and the loading flag are reset only after this pause. Then
            // onSaleComplete lets the caller refresh.
            delay(2000)
            saleDialogVisibleState.value = false
            selectedItemsState.value = emptyList()
            noteTextState.value = ""
            saleLoadingState.value = false
            onSaleComplete()
        } else {
            // Shows the exception text as it is, falling back to a generic message when it is
            // null. The items stay selected so the sale can be retried.
            val errorMessage = result.exceptionOrNull()?.message ?: "Error al registrar consumo"
            saleDialogMessageState.value = errorMessage
            saleDialogIsErrorState.value = true
            saleDialogVisibleState.value = true
            delay(2000)
            saleDialogVisibleState.value = false
            saleLoadingState.value = false
        }
    }
}
