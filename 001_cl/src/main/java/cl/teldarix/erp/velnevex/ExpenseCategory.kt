/*
 * Fixed set of expense categories, each pairing a Spanish display label with a Material icon for
 * showing in the UI.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and its position in entries, so reordering
 * constants changes any ordering that relies on them.
 */
enum class ExpenseCategory(val label: String, val icon: ImageVector) {
    MATERIALES("Materiales", Icons.Default.Inventory),
    SERVICIOS("Servicios", Icons.Default.Build),
    PERSONAL("Personal", Icons.Default.Person),
    MARKETING("Marketing", Icons.Default.Campaign),
    TRANSPORTE("Transporte", Icons.Default.LocalShipping),
    SOFTWARE("Software", Icons.Default.Code),
    OTROS("Otros", Icons.Default.MoreHoriz)
}
