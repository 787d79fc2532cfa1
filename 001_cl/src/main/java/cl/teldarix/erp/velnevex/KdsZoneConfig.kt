/*
 * Serializable zone settings where every field has a default, so input missing a field still
 * decodes; the station filter defaults to COCINA.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class KdsZoneConfig(
    val id: String = "",
    val name: String = "",
    val stationFilter: String = "COCINA",
    val isActive: Boolean = true,
    val sortOrder: Int = 0,
)
