package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Stored form of LocalAttendanceState: salesperson id to "IN" or "OUT".
 */
@Serializable
data class AttendanceMarks(
    val marks: Map<String, String> = emptyMap(),
)
