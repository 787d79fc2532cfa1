/*
 * Serializable settings for a customer points program, disabled by default; every field has a
 * default, so a key missing from the input decodes to that default.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class CustomerPointsProgram(
    val enabled: Boolean = false,
    val pointsName: String = "Puntos",
    val pointsPerSale: Int = 0,
    val pointsPerProduct: Int = 0,
    val productThreshold: Int = 0,
    val thresholdBonusPoints: Int = 0,
    val expireMode: String = "INFINITE",
    val durationDays: Int = 365
)
