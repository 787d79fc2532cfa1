/*
 * Maps an index to key(items[index]), the key of that item.
 */
package cl.teldarix.erp.velnevex

private class ItemKeyLookup(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
