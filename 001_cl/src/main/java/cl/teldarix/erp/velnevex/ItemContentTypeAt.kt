/*
 * Maps a list index to the content type of the item there; an out-of-range index throws.
 */
package cl.teldarix.erp.velnevex

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
