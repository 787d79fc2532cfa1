package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode a payload missing any key; an
 * absent status reads as AVAILABLE and absent overrides as empty.
 */
@Serializable
data class TableSummary(
    val id: String = "",
    val name: String = "",
    val capacity: Int = 0,
    val status: String = "AVAILABLE",
    val currentOrderId: String? = null,
    val linkedSiteId: String? = null,
    val linkedSiteName: String? = null,
    // Floor-plan layout; defaults apply when a payload omits these fields.
    val shape: String = "small",
    val rotation: Int = 0,
    val width: Int? = null,
    val height: Int? = null,
    val chairs: TableChairLayout? = null,
    val floorX: Float = 24f,
    val floorY: Float = 32f,
    val zone: String = "B-1",
    // Id of the table this one was merged into, if any.
    val mergedIntoId: String? = null,
    val statusOverrides: List<StatusOverrideDto> = emptyList(),
)
