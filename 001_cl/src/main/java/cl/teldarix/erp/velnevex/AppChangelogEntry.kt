/*
 * Serializable release-notes record; every field defaults to empty, so absent keys still decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class AppChangelogEntry(
    val version: String = "",
    val date: String = "",
    val notes: List<String> = emptyList(),
)
