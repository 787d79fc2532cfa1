package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in this file can create or read these entries.
 */
private data class MenuItem(
    val id: String,
    val label: String,
    val icon: ImageVector,
)
