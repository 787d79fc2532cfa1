/*
 * Maps a list index to a content type by calling contentType on items[index]; an index outside the
 * list throws.
 */
package cl.teldarix.erp.velnevex

class IndexedContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
