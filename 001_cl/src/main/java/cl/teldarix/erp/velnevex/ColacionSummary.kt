/*
 * Describes one colación option: its schedule, status, selection limit and allowed items.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any of these
 * keys.
 */
@Serializable
data class ColacionSummary(
    val id: String = "",
    val name: String = "",
    val type: String = "Almuerzo",
    val description: String = "",
    val status: String = "ACTIVE",
    val days: List<String> = emptyList(),
    val startTime: String = "",
    val endTime: String = "",
    val maxSelections: Int = 1,
    val imageUrl: String = "",
    val allowedItems: List<ColacionAllowedItem> = emptyList()
)
