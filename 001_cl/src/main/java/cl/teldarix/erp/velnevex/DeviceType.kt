/*
 * Lists the five hardware kinds a DeviceState records in its type field.
 */
package cl.teldarix.erp.velnevex

enum class DeviceType {
    PRINTER, SCANNER, SCALE, DISPLAY, CASH_DRAWER
}
