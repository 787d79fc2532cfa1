package cl.teldarix.erp.velnevex

object ComboItemsDefaultKey : Function1<Any?, Any?> {
    /**
     * Returns no value for any item.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
