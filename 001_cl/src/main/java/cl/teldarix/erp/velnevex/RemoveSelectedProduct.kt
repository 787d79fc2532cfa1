/*
 * Drops every entry equal to the product, whatever its quantity, assigning a new filtered list to
 * the state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.Pair

class RemoveSelectedProduct(
    private val selectedProducts: MutableState<List<Pair<PreparedProductSummary, Int>>>,
    private val product: PreparedProductSummary,
) : () -> Unit {
    override fun invoke() {
        selectedProducts.value = selectedProducts.value.filter { it.first != product }
    }
}
