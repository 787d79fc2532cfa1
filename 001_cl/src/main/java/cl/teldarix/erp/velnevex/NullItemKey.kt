/*
 * Key function that returns null for every item it is given.
 */
package cl.teldarix.erp.velnevex

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
