/*
 * Serializable alert record where only id is required; other fields have defaults.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class AlertSummary(
    val id: String,
    val level: String = "info",
    val title: String = "",
    val description: String = "",
)
