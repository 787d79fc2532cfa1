/*
 * Product status filters, each pairing a display label with a status value, null for ALL.
 */
package cl.teldarix.erp.velnevex

internal enum class ProductStatusFilter(val label: String, val status: String?) {
    ALL("Todos", null),
    ACTIVE("Activos", "ACTIVE"),
    INACTIVE("Inactivos", "INACTIVE"),
    DRAFT("Borrador", "DRAFT"),
}
