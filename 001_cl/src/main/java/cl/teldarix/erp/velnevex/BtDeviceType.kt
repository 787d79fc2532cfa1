/*
 * Lists the three kinds of Bluetooth peripheral a BtDevice can be.
 */
package cl.teldarix.erp.velnevex

enum class BtDeviceType {
    PRINTER, SCALE, SCANNER
}
