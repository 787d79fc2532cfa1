/*
 * Describes one table placed on a canvas: its position, shape, rotation, status, seating and
 * selection, all held as read-only values.
 */
package cl.teldarix.erp.velnevex

/**
 * Width, height, chairs and merge target stay null unless set.
 */
data class CanvasTable(
    val id: String,
    val name: String,
    val shape: TableShape = TableShape.MEDIUM,
    val rotation: Int = 0,
    val status: TableStatus = TableStatus.AVAILABLE,
    val x: Float = 0f,
    val y: Float = 0f,
    val capacity: Int = 4,
    val zone: String = "",
    val mergedIntoId: String? = null,
    val hasWarning: Boolean = false,
    val width: Int? = null,
    val height: Int? = null,
    val chairs: TableChairLayout? = null,
    val selected: Boolean = false,
)
