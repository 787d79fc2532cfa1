package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// ─── Inventory/product category entry ────────────────────────────────────────
//
// The icon is stored by name and resolved to an ImageVector via
// lucideIconFromName(); a blank name falls back to "Box".

@Serializable
data class CategoryItem(
    val id: String,
    val name: String,
    val iconName: String = "",
    val isDefault: Boolean = false
) {
    /**
     * Kept out of the serialized form; rebuilt from iconName whenever an item is created or
     * decoded, so only the name persists.
     */
    @Transient
    val icon: ImageVector = lucideIconFromName(iconName.ifBlank { "Box" })
}
