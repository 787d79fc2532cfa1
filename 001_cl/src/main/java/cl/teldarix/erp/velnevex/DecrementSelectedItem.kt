/*
 * Lowers one inventory item's selected quantity as a no-argument callback, assigning a new list so
 * the state holder sees a change.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.Pair

class DecrementSelectedItem(
    private val item: InventoryItemSummary,
    private val qty: Int,
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
) : () -> Unit {
    override fun invoke() {
        val decrement = if (item.isGranel) 50 else 1
        // Uses the qty captured at construction: with a step of 50, 120 becomes 70, while 50 or
        // less removes the entry.
        if (qty > decrement) {
            selectedItems.value =
                selectedItems.value.map { pair ->
                    if (pair.first.id == item.id) {
                        item to (qty - decrement)
                    } else {
                        pair
                    }
                }
        } else {
            selectedItems.value = selectedItems.value.filter { it.first.id != item.id }
        }
    }
}
