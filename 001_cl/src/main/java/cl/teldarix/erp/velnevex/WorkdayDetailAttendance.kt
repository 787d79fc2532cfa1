/*
 * Holds one salesperson's attendance entry for a workday; every field has a default, so
 * kotlinx.serialization can decode input that omits keys.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Timestamps are nullable strings, so an entry may have no check-in or check-out time.
 */
@Serializable
data class WorkdayDetailAttendance(
    val id: String = "",
    val salespersonId: String = "",
    val salespersonName: String = "",
    val salespersonRole: String = "",
    val status: String = "CHECKED_OUT",
    val checkedInAt: String? = null,
    val checkedOutAt: String? = null,
    val durationMinutes: Int = 0,
    val note: String = "",
)
