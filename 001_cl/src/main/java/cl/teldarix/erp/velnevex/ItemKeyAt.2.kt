/*
 * Adapts a per-item key function into an index-based one over a fixed list.
 */
package cl.teldarix.erp.velnevex

private class ItemKeyAt<T>(
    val key: (T) -> Any,
    val items: List<T>
) : (Int) -> Any {
    /**
     * Indexes outside items throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
