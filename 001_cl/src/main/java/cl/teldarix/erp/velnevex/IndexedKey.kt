/*
 * Maps a list index to a non-null key by calling key on items[index]; an index outside the list
 * throws.
 */
package cl.teldarix.erp.velnevex

class IndexedKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
