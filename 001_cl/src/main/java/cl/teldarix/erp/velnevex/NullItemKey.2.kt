/*
 * Function object that returns null for every item passed to it.
 */
package cl.teldarix.erp.velnevex

internal class NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
