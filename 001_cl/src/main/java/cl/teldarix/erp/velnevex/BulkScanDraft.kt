/*
 * Serializable holder for scanned items and barcode input text, both empty by default.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
internal data class BulkScanDraft(
    val items: List<BulkScanItem> = emptyList(),
    val barcodeInput: String = "",
)
