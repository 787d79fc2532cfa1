/*
 * Turns an item-to-key function into an index-to-key lookup over the list.
 */
package cl.teldarix.erp.velnevex

class SalesListKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
