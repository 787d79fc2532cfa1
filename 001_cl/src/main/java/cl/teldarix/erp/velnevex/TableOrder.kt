/*
 * Immutable per-table order whose derived properties recompute totals from its item list on each
 * read.
 */
package cl.teldarix.erp.velnevex

data class TableOrder(
    val tableId: String = "",
    val items: List<TableOrderItem> = emptyList(),
    val covers: Int = 0,
    val openedAt: Long = System.currentTimeMillis(),
    val notes: String = "",
    val kdsOrderId: String? = "",
    val sentToKitchen: Boolean = false,
) {
    /**
     * Sum of each item's price times quantity; zero for no items.
     */
    val subtotalCents: Long get() = items.sumOf { it.lineTotalCents }
    val isEmpty: Boolean get() = items.isEmpty()
    val itemCount: Int get() = items.sumOf { it.quantity }
    val hasPreparedItems: Boolean get() = items.any { it.source == "prepared" }
}
