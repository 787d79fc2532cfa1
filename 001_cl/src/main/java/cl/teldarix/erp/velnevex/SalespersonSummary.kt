/*
 * Carries one salesperson's profile, login-method flags and stored credential fields, attendance
 * state, and sales, earnings and monthly-target totals as a kotlinx.serialization data class.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent keys with it, and a bare constructor
 * yields an active EMPLOYEE, CHECKED_OUT, with zero totals.
 */
@Serializable
data class SalespersonSummary(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val role: String = "EMPLOYEE",
    val avatarUrl: String = "",
    val hasPin: Boolean = false,
    val hasFaceId: Boolean = false,
    val hasFingerprint: Boolean = false,
    val isActive: Boolean = true,
    val attendanceId: String? = null,
    val attendanceStatus: String = "CHECKED_OUT",
    val sales: Long = 0L,
    val salesCents: Long = 0L,
    val earnings: Long = 0L,
    val earningsCents: Long = 0L,
    val status: String = "active",
    val pinHash: String? = null,
    val pin: String? = null,
    val authMethods: List<String> = emptyList(),
    val fingerprintTemplate: String? = null,
    val faceIdTemplate: String? = null,
    val monthlyTargetCents: Long = 0L,
)
