/*
 * Turns an index into the content type of items[index], via contentType.
 */
package cl.teldarix.erp.velnevex

private class ItemContentTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
