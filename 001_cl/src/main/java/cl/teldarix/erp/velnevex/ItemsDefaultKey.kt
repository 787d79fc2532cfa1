/*
 * Key function that returns null for every item, whatever it is.
 */
package cl.teldarix.erp.velnevex

private object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
