/*
 * Returns null as the content type for any item passed.
 */
package cl.teldarix.erp.velnevex

object WalkInItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
