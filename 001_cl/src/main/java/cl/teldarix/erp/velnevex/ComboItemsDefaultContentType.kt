package cl.teldarix.erp.velnevex

object ComboItemsDefaultContentType : Function1<Any?, Any?> {
    /**
     * Returns no content type for any item.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
