/*
 * Sort orders for inventory listings, each carrying a short text label such as "A → Z".
 */
package cl.teldarix.erp.velnevex

enum class InventorySortOption(val label: String) {
    ALPHA_ASC("A → Z"),
    ALPHA_DESC("Z → A"),
    STOCK_CRITICO("Stock crítico"),
    MAS_VENDIDOS("Más vendidos"),
    MENOS_VENDIDOS("Menos vendidos"),
    PRICE_ASC("Precio ↑"),
    PRICE_DESC("Precio ↓")
}
