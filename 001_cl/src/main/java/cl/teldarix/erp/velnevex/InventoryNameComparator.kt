/*
 * Sorts inventory items by name without regard to case, comparing lowercased copies.
 */
package cl.teldarix.erp.velnevex

internal class InventoryNameComparator : java.util.Comparator<InventoryItemSummary> {
    override fun compare(
        a: InventoryItemSummary,
        b: InventoryItemSummary,
    ): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
