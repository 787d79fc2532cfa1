/*
 * Sort choices for product lists, each carrying its display label.
 */
package cl.teldarix.erp.velnevex

enum class ProductSortOption(val label: String) {
    ALPHA_ASC("A → Z"),
    MARGIN_DESC("Mayor margen"),
    PRICE_DESC("Precio ↓"),
    PRICE_ASC("Precio ↑"),
    BATCHES_DESC("Más lotes"),
}
