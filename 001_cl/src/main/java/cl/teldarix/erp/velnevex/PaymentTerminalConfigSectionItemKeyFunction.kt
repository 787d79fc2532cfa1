/*
 * Turns a key function of index and terminal into one of index alone by looking up the terminal at
 * that index.
 */
package cl.teldarix.erp.velnevex

internal class PaymentTerminalConfigSectionItemKeyFunction(
    private val key: Function2<Int, ErpPaymentTerminal, Any>,
    private val items: List<ErpPaymentTerminal>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
