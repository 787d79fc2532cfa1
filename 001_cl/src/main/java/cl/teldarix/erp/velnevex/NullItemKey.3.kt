/*
 * Key function that returns null for every item it gets.
 */
package cl.teldarix.erp.velnevex

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
