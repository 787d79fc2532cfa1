package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/** Sales data for a single day. */
@Serializable
data class DailySalesItem(
    val date: String = "",
    val sales: Long = 0L,
    val salesCents: Long = 0L,
    val earnings: Long = 0L,
    val earningsCents: Long = 0L,
    val orders: Int = 0,          // number of orders that day
)
