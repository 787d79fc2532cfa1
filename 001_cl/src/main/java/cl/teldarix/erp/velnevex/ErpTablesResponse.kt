/*
 * Serializable payload of table summaries and an optional floor config, with defaults applied when
 * a field is absent.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpTablesResponse(
    val tables: List<TableSummary> = emptyList(),
    val floorConfig: FloorConfig? = null,
)
