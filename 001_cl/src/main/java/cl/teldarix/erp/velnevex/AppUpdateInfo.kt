/*
 * Describes an available app update, decoded via kotlinx.serialization.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is missing.
 */
@Serializable
data class AppUpdateInfo(
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val minVersionCode: Int = 0,
    val releasedAt: String = "",
    val packageUrl: String = "",
    val sha256: String = "",
    val changelog: List<AppChangelogEntry> = emptyList(),
)
