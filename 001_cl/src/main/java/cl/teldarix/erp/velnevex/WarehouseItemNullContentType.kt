/*
 * A content-type function that returns null for every item, whatever it is.
 */
package cl.teldarix.erp.velnevex

object WarehouseItemNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
