/*
 * Toggles this order as the single expanded one: tapping the expanded order clears the selection,
 * and any other tap selects it.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class KdsOrderExpandToggle(
    private val expandedOrderId: MutableState<String?>,
    private val kdsOrder: KdsLocalOrder,
) : () -> Unit {
    override fun invoke() {
        expandedOrderId.value = if (expandedOrderId.value == kdsOrder.order.id) null else kdsOrder.order.id
    }
}
