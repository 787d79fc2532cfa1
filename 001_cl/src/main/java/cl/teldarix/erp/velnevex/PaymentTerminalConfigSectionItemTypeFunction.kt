/*
 * Gives a content type for each list index. It returns null for every index.
 */
package cl.teldarix.erp.velnevex

internal class PaymentTerminalConfigSectionItemTypeFunction(
    private val items: List<ErpPaymentTerminal>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val terminal = items[index]
        return null
    }
}
