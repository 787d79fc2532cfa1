/*
 * A key function that ignores its argument and always returns null.
 */
package cl.teldarix.erp.velnevex

object WalkInGridDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
