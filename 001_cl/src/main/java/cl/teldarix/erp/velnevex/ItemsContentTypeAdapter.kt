/*
 * Adapts a per-item content type function to an index-based one by looking up the item in the
 * list.
 */
package cl.teldarix.erp.velnevex

private class ItemsContentTypeAdapter(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
