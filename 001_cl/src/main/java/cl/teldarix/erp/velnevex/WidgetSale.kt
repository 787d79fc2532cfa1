package cl.teldarix.erp.velnevex

/**
 * Venta para mostrar en el widget de Android.
 */
data class WidgetSale(
    val customerName: String = "",
    val totalCents: Long = 0,
    val createdAt: String = "",
)
