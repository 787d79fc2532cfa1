/*
 * One product's name, stock amount and unit, all with defaults.
 */
package cl.teldarix.erp.velnevex

data class WidgetInventoryItem(
    val name: String = "",
    val stock: Double = 0.0,
    val unit: String = "unidad",
)
