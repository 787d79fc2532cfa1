package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Visual override of a table status (label / color / accent color).
 */
@Serializable
data class StatusOverrideDto(
    val tableId: String = "",
    val customStatus: String = "",
    val label: String? = null,
    val color: String? = null,
    val accentColor: String? = null,
)
