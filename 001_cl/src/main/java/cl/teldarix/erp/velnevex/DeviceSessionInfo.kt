/*
 * Holds one device's session record as a serializable data class.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing fields; deviceType then
 * becomes "UNKNOWN".
 */
@Serializable
data class DeviceSessionInfo(
    val id: String = "",
    val deviceId: String = "",
    val deviceName: String = "",
    val displayName: String = "",
    val deviceType: String = "UNKNOWN",
    val platform: String = "",
    val isOnline: Boolean = false,
    val lastSeenAt: String = "",
)
