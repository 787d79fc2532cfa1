/*
 * Binds one product to a click callback as an action that takes no arguments.
 */
package cl.teldarix.erp.velnevex

internal class WalkInProductClickAction(
    private val onProductClick: (PreparedProductSummary) -> Unit,
    private val product: PreparedProductSummary,
) : () -> Unit {
    override fun invoke() {
        onProductClick(product)
    }
}
