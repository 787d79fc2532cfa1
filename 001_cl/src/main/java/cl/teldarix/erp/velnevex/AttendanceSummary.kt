/*
 * Holds one salesperson's attendance for a workday session as an immutable record that
 * kotlinx.serialization can encode and decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that leaves fields out still decodes, and status falls
 * back to CHECKED_OUT.
 */
@Serializable
data class AttendanceSummary(
    val id: String = "",
    val linkedBusinessId: String? = null,
    val workdaySessionId: String = "",
    val salespersonId: String = "",
    val salespersonName: String = "",
    val salespersonRole: String = "",
    val status: String = "CHECKED_OUT",
    val checkedInAt: String? = null,
    val checkedOutAt: String? = null,
    val durationMinutes: Int = 0,
    val note: String = ""
)
