/*
 * Pairs a display name string with a Compose ImageVector as one value.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.vector.ImageVector

internal data class IconEntry(val name: String, val icon: ImageVector)
