/*
 * Adds a Mercado Pago terminal by appending it to the list in the shared terminals state, then
 * handing the longer list and a success text to persistTerminalSet.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class AddMercadoPagoTerminal(
    private val terminal: ErpPaymentTerminal,
    private val terminals: MutableState<List<ErpPaymentTerminal>>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        // The new terminal goes to the end of the current order.
        val list = terminals.value +
            terminal.copy(priority = terminals.value.size)

        persistTerminalSet(
            apiBaseUrl,
            accessToken,
            businessId,
            saving,
            message,
            terminals,
            list,
            "Terminal Mercado Pago agregada.",
        )
    }
}
