/*
 * Serializable tab settings that list the enabled modes, the default mode and the hidden menu
 * items, and turn mode keys into display labels; fields missing from decoded data take their
 * defaults.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class TabConfig(
    val enabledModes: List<String> = listOf("local", "orders", "kds"),
    val defaultMode: String = "local",
    val hiddenMenuItems: List<String> = emptyList()
) {
    // Mapeo de nombres de modo internos a etiquetas para mostrar
    fun toDisplayOptions(): List<String> {
        // Known keys get fixed labels and any other key is capitalized, so "bar" becomes "Bar".
        return enabledModes.map { mode ->
            when (mode) {
                "local" -> "Local"
                "orders" -> "Pedidos"
                "kds" -> "KDS"
                else -> mode.replaceFirstChar { it.uppercase() }
            }
        }
    }

    fun defaultDisplayMode(): String {
        // Unknown keys fall back to "Local", unlike toDisplayOptions, so a default of "bar" shows
        // "Local" even though the options list it as "Bar".
        return when (defaultMode) {
            "local" -> "Local"
            "orders" -> "Pedidos"
            "kds" -> "KDS"
            else -> "Local"
        }
    }
}
