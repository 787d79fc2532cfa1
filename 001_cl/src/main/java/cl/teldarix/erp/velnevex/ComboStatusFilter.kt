/*
 * Gives three combo status filters, each carrying a Spanish display label.
 */
package cl.teldarix.erp.velnevex

enum class ComboStatusFilter(val label: String) {
    ALL("Todos"),
    ACTIVE("Activos"),
    INACTIVE("Inactivos")
}
