package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A sidebar section: its id, label and icon.
 */
internal data class MenuItem(
    val id: String,
    val label: String,
    val icon: ImageVector,
)
