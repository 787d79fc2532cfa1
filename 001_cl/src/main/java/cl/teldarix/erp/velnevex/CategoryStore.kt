package cl.teldarix.erp.velnevex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector

/** Categorías de inventario y de productos con sus iconos, tal como las guarda el negocio. */
object CategoryStore {
    var config by mutableStateOf(CategoryConfig())
        private set

    fun updateConfig(c: CategoryConfig) {
        config = c
    }

    /** Icono de la categoría de inventario [name] (el genérico si no tiene). */
    fun inventoryIcon(name: String): ImageVector = iconOf(config.inventory, name)

    /** Icono de la categoría de productos [name] (el genérico si no tiene). */
    fun productIcon(name: String): ImageVector = iconOf(config.products, name)

    private fun iconOf(list: List<CategoryItem>, name: String): ImageVector =
        list.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }?.icon ?: lucideIconFromName("")
}
