/*
 * Saves the current bulk-scan items and barcode text as a draft for this business when the owning
 * Compose effect is disposed.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class BulkScanDraftDisposable(private val businessId: String, private val items: MutableState<List<BulkScanItem>>, private val barcodeInput: MutableState<String>) : DisposableEffectResult {
    override fun dispose() {
        persistBulkScanDraft(businessId, items.value, barcodeInput.value)
    }
}
