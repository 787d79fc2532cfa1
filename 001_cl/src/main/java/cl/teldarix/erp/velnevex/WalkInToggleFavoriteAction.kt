/*
 * Binds one product to a favorite toggle and passes only the product's id when invoked.
 */
package cl.teldarix.erp.velnevex

internal class WalkInToggleFavoriteAction(
    private val onToggleFavorite: (String) -> Unit,
    private val product: PreparedProductSummary,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(product.id)
    }
}
