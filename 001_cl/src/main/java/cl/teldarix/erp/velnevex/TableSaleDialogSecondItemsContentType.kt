/*
 * Maps a list index to its element's content type through the supplied function; an index outside
 * items throws.
 */
package cl.teldarix.erp.velnevex

class TableSaleDialogSecondItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
