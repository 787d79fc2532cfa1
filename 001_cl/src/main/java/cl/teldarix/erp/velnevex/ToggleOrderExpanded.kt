/*
 * Keeps at most one order expanded: invoking on the open order collapses it, and invoking on any
 * other order makes that one the expanded order.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class ToggleOrderExpanded(
    private val order: OrderSummary,
    private val expandedOrderId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        expandedOrderId.value = if (expandedOrderId.value == order.id) null else order.id
    }
}
