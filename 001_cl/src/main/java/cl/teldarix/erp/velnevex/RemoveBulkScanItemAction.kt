/*
 * Removes the row at a fixed index by replacing the shared list with a copy that lacks that row.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

class RemoveBulkScanItemAction(private val items: MutableState<List<BulkScanItem>>, private val idx: Int) : () -> Unit {
    override fun invoke() {
        val list = items.value.toMutableList()
        list.removeAt(idx)
        items.value = list
    }
}
