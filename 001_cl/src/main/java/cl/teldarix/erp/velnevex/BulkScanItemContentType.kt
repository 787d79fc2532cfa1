/*
 * Returns a null content type for every list row index.
 */
package cl.teldarix.erp.velnevex

class BulkScanItemContentType(private val items: List<BulkScanItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
