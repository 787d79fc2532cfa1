package cl.teldarix.erp.velnevex

/**
 * Always returns null, whatever the argument, so every input maps to the same null key.
 */
object CrmBudgetNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
