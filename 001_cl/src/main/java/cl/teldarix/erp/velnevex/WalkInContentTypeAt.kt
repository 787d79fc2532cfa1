package cl.teldarix.erp.velnevex

/** Lambda (no singleton) para el contentType de items() en una lista lazy. */
class WalkInContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any?{
    /**
     * An index outside items throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
