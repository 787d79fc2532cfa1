/*
 * Turns a per-product content-type function into an index-based lookup over a fixed product list.
 */
package cl.teldarix.erp.velnevex

class WalkInGridContentType(
    private val contentType: (PreparedProductSummary) -> Any?,
    private val items: List<PreparedProductSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
