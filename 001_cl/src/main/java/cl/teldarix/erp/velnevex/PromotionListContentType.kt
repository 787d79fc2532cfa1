package cl.teldarix.erp.velnevex

/** Maps a lazy list index to the content type of the item at that index. */
class PromotionListContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
