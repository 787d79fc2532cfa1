/*
 * Turns an index into the key function's result for that list item.
 */
package cl.teldarix.erp.velnevex

class ComboItemsKeyAt<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
