/*
 * Turns a per-product key function into an index-based lookup over a list.
 */
package cl.teldarix.erp.velnevex

class WalkInGridItemKey(
    private val key: (PreparedProductSummary) -> Any,
    private val items: List<PreparedProductSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
