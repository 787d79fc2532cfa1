/*
 * Holds a salesperson shift's timing and order and sales totals as a serializable data record.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys; only endTime and endedAt
 * accept null.
 */
@Serializable
data class ShiftSummary(
    val id: String = "",
    val salespersonId: String = "",
    val salespersonName: String = "",
    val startTime: String = "",
    val endTime: String? = null,
    val totalOrders: Int = 0,
    val totalSales: Long = 0,
    val salesCents: Long = 0,
    val startedAt: String = "",
    val endedAt: String? = null
)
