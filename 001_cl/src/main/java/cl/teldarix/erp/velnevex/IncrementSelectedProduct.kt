/*
 * Adds one to the quantity of entries equal to the product, reading each entry's current count,
 * and assigns a new list; an unlisted product is not added.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.Pair

class IncrementSelectedProduct(
    private val selectedProducts: MutableState<List<Pair<PreparedProductSummary, Int>>>,
    private val product: PreparedProductSummary,
) : () -> Unit {
    override fun invoke() {
        selectedProducts.value =
            selectedProducts.value.map { pair ->
                if (pair.first == product) {
                    product to (pair.second + 1)
                } else {
                    pair
                }
            }
    }
}
