/*
 * Adapts an item-based contentType function to an index-based one through items[index].
 */
package cl.teldarix.erp.velnevex

class WarehouseItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
