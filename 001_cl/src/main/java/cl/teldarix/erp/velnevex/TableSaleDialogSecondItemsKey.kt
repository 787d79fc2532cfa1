/*
 * Maps a list index to the key of the element stored there, using the supplied key function.
 */
package cl.teldarix.erp.velnevex

class TableSaleDialogSecondItemsKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key.invoke(items[index])
}
