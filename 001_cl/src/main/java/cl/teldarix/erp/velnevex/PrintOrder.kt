/*
 * When invoked with an order, launches a coroutine to reprint that order's kitchen ticket. The
 * toast then reports success or asks the user to check the configured printer, depending on the
 * returned flag.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrintOrder(
    private val scope: CoroutineScope,
    private val toast: MutableState<String?>
) : (OrderSummary) -> Unit {
    override fun invoke(orderToPrint: OrderSummary) {
        scope.launch {
            val printed = MarketplaceAlerts.reprintComanda(orderToPrint)
            toast.value = if (printed) {
                "Comanda enviada a la impresora."
            } else {
                "No se pudo imprimir la comanda. Revisa la impresora configurada."
            }
        }
    }
}
