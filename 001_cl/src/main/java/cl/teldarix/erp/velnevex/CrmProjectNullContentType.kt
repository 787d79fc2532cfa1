package cl.teldarix.erp.velnevex

/**
 * Always returns null, whatever the argument, so every item has the same null content type.
 */
object CrmProjectNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
