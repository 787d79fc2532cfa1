/*
 * Printer command language choice: ESC/POS, TSPL or AUTO.
 */
package cl.teldarix.erp.velnevex

enum class PrintFormat { AUTO, ESC_POS, TSPL }
