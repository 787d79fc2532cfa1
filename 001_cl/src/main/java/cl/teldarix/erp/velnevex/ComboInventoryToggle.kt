/*
 * Click handler that passes an inventory item's id, name, unit and price to onToggle under
 * "inventory".
 */
package cl.teldarix.erp.velnevex

internal class ComboInventoryToggle(
    private val onToggle: (String, String, String, String, Long) -> Unit,
    private val item: InventoryItemSummary
) : () -> Unit {
    override fun invoke() {
        this.onToggle("inventory", item.id, item.name, item.unit, item.priceCents)
    }
}
