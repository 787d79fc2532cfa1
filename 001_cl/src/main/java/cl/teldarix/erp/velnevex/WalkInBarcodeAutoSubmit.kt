package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.Pair

/**
 * Cancels any previously pending barcode scan job and, when the trimmed
 * barcode input has at least 4 characters, starts a new one.
 */
fun walkInBarcodeAutoSubmit(
    scope: CoroutineScope,
    barcodeAutoJob: MutableState<Job?>,
    barcodeInput: MutableState<String>,
    inventory: List<InventoryItemSummary>,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    notFoundBarcode: MutableState<String>,
    showNotFoundDialog: MutableState<Boolean>,
) {
    // Cancel before the length check so that shortening the input below 4 characters also stops a
    // pending scan.
    barcodeAutoJob.value?.cancel()
    if (barcodeInput.value.trim().length < 4) return
    // The job is kept so the next call can cancel it, leaving only the latest input being scanned.
    barcodeAutoJob.value = scope.launch {
        // Only input left unchanged for 200 ms is looked up, so a code being typed is not searched
        // at its first 4 characters.
        delay(200)
        walkInBarcodeScan(
            inventory = inventory,
            barcodeInput = barcodeInput,
            selectedItems = selectedItems,
            notFoundBarcode = notFoundBarcode,
            showNotFoundDialog = showNotFoundDialog,
        )
    }
}
