/*
 * Adapts a per-item content-type function into an index-based one over a fixed list.
 */
package cl.teldarix.erp.velnevex

private class ItemContentTypeAt<T>(
    val contentType: (T) -> Any?,
    val items: List<T>
) : (Int) -> Any? {
    /**
     * Indexes outside items throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
