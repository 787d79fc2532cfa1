/*
 * Serializable payload that groups one workday's info with its attendance, sales, sales totals,
 * movements and finance entries.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys and fills them with empty lists
 * or zero totals.
 */
@Serializable
data class WorkdayDetailResponse(
    val workday: WorkdayDetailInfo = WorkdayDetailInfo(),
    val attendance: List<WorkdayDetailAttendance> = emptyList(),
    val sales: List<WorkdayDetailSale> = emptyList(),
    val totalSalesCents: Long = 0,
    val salesCount: Int = 0,
    val movements: List<WorkdayDetailMovement> = emptyList(),
    val finance: List<WorkdayDetailFinance> = emptyList()
)
