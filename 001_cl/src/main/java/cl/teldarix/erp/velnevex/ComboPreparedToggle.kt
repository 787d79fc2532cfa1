/*
 * Click handler that passes a prepared product's id, name, sale unit and sale price to onToggle
 * under "prepared".
 */
package cl.teldarix.erp.velnevex

internal class ComboPreparedToggle(
    private val onToggle: (String, String, String, String, Long) -> Unit,
    private val item: PreparedProductSummary
) : () -> Unit {
    override fun invoke() {
        this.onToggle("prepared", item.id, item.name, item.saleUnit, item.salePriceCents)
    }
}
