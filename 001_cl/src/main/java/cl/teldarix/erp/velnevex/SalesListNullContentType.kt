/*
 * Content-type function that returns null for every item, whatever it is.
 */
package cl.teldarix.erp.velnevex

object SalesListNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
