/*
 * Content-type function that ignores its argument and always yields null.
 */
package cl.teldarix.erp.velnevex

object TableSaleDialogItemsNull : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? = null
}
