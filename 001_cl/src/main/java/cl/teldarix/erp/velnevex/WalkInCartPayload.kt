package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Carrito walk-in: inventory items, products, combos y promos aplicadas.
 */
@Serializable
data class WalkInCartPayload(
    val items: List<CartEntryInv> = emptyList(),
    val products: List<CartEntryProd> = emptyList(),
    val combos: List<CartEntryCombo> = emptyList(),
    val promoIds: List<String> = emptyList(),
)
