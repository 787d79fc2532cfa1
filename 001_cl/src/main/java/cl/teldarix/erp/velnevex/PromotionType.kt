/*
 * Lists the four promotion kinds, each with a display label and an icon name.
 */
package cl.teldarix.erp.velnevex

enum class PromotionType(val label: String, val icon: String) {
    PERCENTAGE("Descuento %", "Percent"),
    FIXED("Monto fijo", "AttachMoney"),
    NX1("N x 1", "ContentCopy"),
    COMBO("Combo / Bundle", "Fastfood")
}
