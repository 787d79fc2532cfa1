/*
 * Immutable preset pairing a table shape and size with capacity and chair layout.
 */
package cl.teldarix.erp.velnevex

internal data class TableModelPreset(
    val label: String,
    val group: String,
    val shape: TableShape,
    val width: Int,
    val height: Int,
    val capacity: Int,
    val recommendedCapacity: String,
    val chairs: TableChairLayout,
)
