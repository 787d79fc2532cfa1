package cl.teldarix.erp.velnevex

/** Lambda (no singleton) para la key de items() en una lista lazy. */
class WalkInKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, because a lazy list rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
