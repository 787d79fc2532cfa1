/*
 * Renders one cart row of a lazy list by index, building remembered callback objects over the
 * shared selection state and handing them, with the base URL, to WalkInCartItem.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class WalkInItemRow(
    private val items: List<Pair<InventoryItemSummary, Int>>,
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    private val apiBaseUrl: String
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val (item, qty) = items[index]

        val onSelect = remember(selectedItems, item) {
            IncrementSelectedItem(selectedItems, item)
        }
        // Keyed on qty as well, so it is rebuilt whenever the quantity changes.
        val onQtyChange = remember(item, qty, selectedItems) {
            DecrementSelectedItem(item, qty, selectedItems)
        }
        val onRemove = remember(selectedItems, item) {
            RemoveSelectedItem(selectedItems, item)
        }

        WalkInCartItem(
            item,
            qty,
            onSelect,
            onQtyChange,
            onRemove,
            apiBaseUrl
        )
    }
}
