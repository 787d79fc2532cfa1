/*
 * Debounces barcode input: each call cancels the job from the previous call and, if the trimmed
 * input still has at least 4 characters, starts a new job that waits 200 ms and then runs
 * walkInBarcodeScan. The job is stored in barcodeAutoJob so that the next call can replace it.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun barcodeAutoScan(
    scope: CoroutineScope,
    barcodeAutoJob: MutableState<Job?>,
    barcodeInput: MutableState<String>,
    inventory: List<InventoryItemSummary>,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    notFoundBarcode: MutableState<String>,
    showNotFoundDialog: MutableState<Boolean>,
) {
    // Cancelling first stops a job that is still waiting in its delay, so quick typing starts one
    // scan, not one per keystroke.
    barcodeAutoJob.value?.cancel()
    // Process the input after a short pause once it has at least 4 characters.
    if (barcodeInput.value.trim().length >= 4) {
        barcodeAutoJob.value = scope.launch {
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
}
