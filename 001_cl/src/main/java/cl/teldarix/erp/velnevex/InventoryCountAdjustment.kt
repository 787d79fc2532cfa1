/*
 * Carries one item's count: current and counted stock, a delta, unit, note, and pack and case
 * counts defaulting to zero.
 */
package cl.teldarix.erp.velnevex

data class InventoryCountAdjustment(
    val itemId: String,
    val itemName: String,
    val currentStock: Double,
    val countedStock: Double,
    val delta: Double,
    val note: String,
    val unit: String,
    val countedPacks: Int = 0,
    val countedCases: Int = 0
)
