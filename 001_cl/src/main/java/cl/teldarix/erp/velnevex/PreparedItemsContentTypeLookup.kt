package cl.teldarix.erp.velnevex

/**
 * The index must be within items, otherwise the list lookup throws IndexOutOfBoundsException.
 */
class PreparedItemsContentTypeLookup(
    private val contentType: (PreparedProductSummary) -> Any?,
    private val items: List<PreparedProductSummary>
) : Function1<Int, Any?> {
    /**
     * Returns the content type of the item at [index].
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
