/*
 * Pairs a foreground and background Compose color for each of the available, occupied, reserved
 * and selected states, visible only within its module.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color

internal class TableColorScheme(
    val available: Color,
    val availableBg: Color,
    val occupied: Color,
    val occupiedBg: Color,
    val reserved: Color,
    val reservedBg: Color,
    val selected: Color,
    val selectedBg: Color
)
