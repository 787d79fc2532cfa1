/*
 * One order line holding unit price in cents, quantity and chosen option indexes.
 */
package cl.teldarix.erp.velnevex

data class TableOrderItem(
    val productId: String = "",
    val name: String = "",
    val priceCents: Long = 0L,
    val quantity: Int = 1,
    val notes: String = "",
    val source: String = "inventory",
    val optionalIngredientIndexes: List<Int> = emptyList(),
    val extraIndexes: List<Int> = emptyList(),
    val optionSummary: String = "",
) {
    /**
     * Example: 1500 cents times 3 gives 4500.
     */
    val lineTotalCents: Long get() = priceCents * quantity
}
