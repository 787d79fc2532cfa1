/*
 * Raises the quantity of list entries whose id matches the item, starting from each entry's
 * current count; an item not yet listed stays absent.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.Pair

class IncrementSelectedItem(
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    private val item: InventoryItemSummary,
) : () -> Unit {
    override fun invoke() {
        selectedItems.value =
            selectedItems.value.map { pair ->
                if (pair.first.id == item.id) {
                    // When isGranel is true the step is 50, so 100 becomes 150.
                    item to (if (item.isGranel) pair.second + 50 else pair.second + 1)
                } else {
                    pair
                }
            }
    }
}
