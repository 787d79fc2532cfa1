/*
 * Fixed decor kinds, each carrying a Spanish display label.
 */
package cl.teldarix.erp.velnevex

enum class DecorItemKind(val label: String) {
    SOFA("Sofá"),
    ARMCHAIR("Sillón"),
    COUNTER("Barra"),
    PLANT("Planta"),
    STAIRS_MARK("Escalera"),
    CUSTOM("Decor");

    companion object {
        /**
         * Matches enum names ignoring case, so "plant" gives PLANT; unknown or empty text falls
         * back to CUSTOM.
         */
        fun of(value: String): DecorItemKind = entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: CUSTOM
    }
}
