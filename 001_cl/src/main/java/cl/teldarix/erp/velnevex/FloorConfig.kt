/*
 * Holds one floor's layout as serializable lists of walls, stairs, doors, reception, zones, decor
 * and status overrides.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property defaults to an empty list, so kotlinx.serialization decodes input missing any
 * key, and `{}` yields a config with all lists empty.
 */
@Serializable
data class FloorConfig(
    val walls: List<WallSegmentDto> = emptyList(),
    val wallSegments: List<WallSegmentDto> = emptyList(),
    val stairSegments: List<StairSegmentDto> = emptyList(),  // segmentos de escalera
    val doorSegments: List<DoorSegmentDto> = emptyList(),    // segmentos de puerta
    val receptionSegments: List<ReceptionSegmentDto> = emptyList(),
    val statusOverrides: List<StatusOverrideDto> = emptyList(),
    val zones: List<String> = emptyList(),
    val zoneAreas: List<ZoneAreaDto> = emptyList(),
    val decorItems: List<DecorItemDto> = emptyList(),
)
