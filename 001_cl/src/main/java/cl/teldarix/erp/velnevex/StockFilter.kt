/*
 * Stock list filter options, each carrying its Spanish display label.
 */
package cl.teldarix.erp.velnevex

internal enum class StockFilter(val label: String) { ALL("Todos"), LOW("Stock bajo"), OUT("Agotados"), GRANEL("Granel") }
