/*
 * Holds a serializable snapshot of dashboard KPI figures, with money amounts kept as cents in Long
 * fields and every field defaulting to zero or false.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class KpisInfo(
    val totalSalesCents: Long = 0L,
    val pendingOrders: Int = 0,
    val inventoryProducts: Int = 0,
    val lowStockCount: Int = 0,
    val walletBalanceCents: Long = 0L,
    val totalExpensesCents: Long = 0L,
    val totalBudgetCents: Long = 0L,
    val operatingMarginCents: Long = 0L,
    val workdayOpen: Boolean = false
)
