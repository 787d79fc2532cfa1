/*
 * Lists six kinds of POS configuration. The enum is private, so only code in this file can use it.
 */
package cl.teldarix.erp.velnevex

private enum class PosConfigurationType {
    SALES,
    MINIMARKET,
    RESTAURANT,
    GROCERY,
    CLOTHING,
    CAFE_BAR,
}
