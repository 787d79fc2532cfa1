/*
 * Key function that returns null for every item it receives.
 */
package cl.teldarix.erp.velnevex

object KdsItemKey : (Any) -> Any? {
    override fun invoke(it: Any) = null
}
