/*
 * Gives every product the same null content type, whatever it holds.
 */
package cl.teldarix.erp.velnevex

object WalkInProductContentType : (Any?) -> Nothing? {
    override fun invoke(product: Any?): Nothing? = null
}
