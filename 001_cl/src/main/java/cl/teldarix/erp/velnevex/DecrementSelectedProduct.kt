/*
 * Lowers one prepared product's selected quantity by one as a callback, matching entries by
 * equality rather than by id and assigning a new list.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.Pair

class DecrementSelectedProduct(
    private val qty: Int,
    private val selectedProducts: MutableState<List<Pair<PreparedProductSummary, Int>>>,
    private val product: PreparedProductSummary,
) : () -> Unit {
    override fun invoke() {
        // A captured qty of 1 or less removes the entry instead of leaving zero.
        if (qty > 1) {
            selectedProducts.value =
                selectedProducts.value.map { pair ->
                    if (pair.first == product) {
                        product to (qty - 1)
                    } else {
                        pair
                    }
                }
        } else {
            selectedProducts.value = selectedProducts.value.filter { it.first != product }
        }
    }
}
