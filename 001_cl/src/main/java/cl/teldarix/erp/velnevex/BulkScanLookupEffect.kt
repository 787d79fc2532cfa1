/*
 * Waits briefly, then runs lookup on the trimmed barcode input with the shared state and the API
 * credentials.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun bulkScanLookupEffect(
    scope: CoroutineScope,
    isLooking: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    barcodeInput: MutableState<String>,
    inventoryItems: List<InventoryItemSummary>,
    items: MutableState<List<BulkScanItem>>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String
) {
    // Short pause before looking up the trimmed barcode input
    delay(200)
    // The input is read after the pause, so edits made during it are included, and " 123 " is
    // looked up as "123". The delay is cancellable, so cancelling the calling coroutine within
    // those 200 ms skips the lookup.
    lookup(scope, isLooking, errorMsg, barcodeInput, inventoryItems, items, apiBaseUrl, accessToken, businessId, barcodeInput.value.trim())
}
