package cl.teldarix.erp.velnevex

/** Maps a lazy list index to the key of the item at that index. */
class PromotionListKey(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
