/*
 * Function object that maps every input, including null, to null.
 */
package cl.teldarix.erp.velnevex

internal object DefaultContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
