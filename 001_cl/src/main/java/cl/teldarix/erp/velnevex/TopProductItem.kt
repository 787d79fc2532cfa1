package cl.teldarix.erp.velnevex

/**
 * Item del ranking de top productos vendidos.
 */
data class TopProductItem(
    val name: String = "",
    val quantitySold: Int = 0,
    val revenueCents: Long = 0L,
    // Nombre de quien registró la venta de este producto; null cuando nadie fue atribuido.
    val attendedBy: String? = null,
)
