/*
 * Replaces the whole shared bulk-scan list with the given list, so Compose code reading that state
 * sees the new list.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

class SetBulkScanItems(private val items: MutableState<List<BulkScanItem>>) : (List<BulkScanItem>) -> Unit {
    override fun invoke(newItems: List<BulkScanItem>) {
        items.value = newItems
    }
}
