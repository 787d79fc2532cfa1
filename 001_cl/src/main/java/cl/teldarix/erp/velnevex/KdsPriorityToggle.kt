/*
 * Flips the priority flag of every order sharing this one's id by assigning a new list; other
 * orders stay unchanged.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class KdsPriorityToggle(
    private val kdsOrders: MutableState<List<KdsLocalOrder>>,
    private val kdsOrder: KdsLocalOrder,
) : () -> Unit {
    override fun invoke() {
        kdsOrders.value = kdsOrders.value.map {
            if (it.order.id == kdsOrder.order.id) it.copy(priority = !it.priority) else it
        }
    }
}
