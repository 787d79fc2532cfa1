/*
 * Renders one prepared-product row of a lazy list by index, building remembered callback objects
 * over the shared selection state and passing them to WalkInPreparedCartItem.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class WalkInProductRow(
    private val items: List<Pair<PreparedProductSummary, Int>>,
    private val selectedProducts: MutableState<List<Pair<PreparedProductSummary, Int>>>
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val (product, qty) = items[index]

        val onSelect = remember(selectedProducts, product) {
            IncrementSelectedProduct(selectedProducts, product)
        }
        // Keyed on qty as well, so it is rebuilt whenever the quantity changes.
        val onQtyChange = remember(qty, selectedProducts, product) {
            DecrementSelectedProduct(qty, selectedProducts, product)
        }
        val onRemove = remember(selectedProducts, product) {
            RemoveSelectedProduct(selectedProducts, product)
        }

        WalkInPreparedCartItem(
            product,
            qty,
            onSelect,
            onQtyChange,
            onRemove
        )
    }
}
