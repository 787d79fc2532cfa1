/*
 * Describes one drag in progress: its kind, world-space start point, and optional pre-drag copies
 * of the dragged element.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.geometry.Offset

internal data class ActiveDrag(
    val kind: String,
    val startWorld: Offset,
    val originalWall: WallSegment? = null,
    val originalStair: StairSegment? = null,
    val originalReception: ReceptionSegmentDto? = null,
    val originalZone: ZoneAreaDto? = null,
    val originalDecor: DecorItemDto? = null
)
