/*
 * Derives each row's key from its index and item using the supplied function.
 */
package cl.teldarix.erp.velnevex

class BulkScanItemKey(private val key: (Int, BulkScanItem) -> Any, private val items: List<BulkScanItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
