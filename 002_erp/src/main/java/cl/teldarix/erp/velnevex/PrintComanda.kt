/*
 * Reprints the comanda for an order and reports in toast whether it reached the printer; no
 * exception is caught here.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun printComanda(orderToPrint: OrderSummary, toast: MutableState<String?>) {
    val delivered = MarketplaceAlerts.reprintComanda(orderToPrint)
    toast.value = if (delivered) "Comanda enviada a la impresora." else "No se pudo imprimir la comanda. Revisa la impresora configurada."
}
