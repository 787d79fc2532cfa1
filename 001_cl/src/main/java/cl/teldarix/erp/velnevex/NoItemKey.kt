/*
 * Key function object that ignores its argument and always yields null.
 */
package cl.teldarix.erp.velnevex

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
