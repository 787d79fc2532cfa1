/*
 * Turns an item key function into an index lookup over items.
 */
package cl.teldarix.erp.velnevex

class WarehouseItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
