/*
 * Singleton function that ignores its argument and always returns null.
 */
package cl.teldarix.erp.velnevex

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
