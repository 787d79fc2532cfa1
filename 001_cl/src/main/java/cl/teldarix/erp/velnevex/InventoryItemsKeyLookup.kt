package cl.teldarix.erp.velnevex

/**
 * The index must be within items, otherwise the list lookup throws IndexOutOfBoundsException.
 */
class InventoryItemsKeyLookup(
    private val key: (InventoryItemSummary) -> Any,
    private val items: List<InventoryItemSummary>
) : Function1<Int, Any> {
    /**
     * Returns the key of the item at [index].
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
