/*
 * A cart line holding a unit price in cents and a quantity that can be changed in place.
 */
package cl.teldarix.erp.velnevex

data class CartLine(
    val source: String,
    val refId: String,
    val name: String,
    val unitPriceCents: Long,
    var quantity: Int,
) {
    /**
     * Recomputed on every read, so a changed quantity shows at once; for example, 250 × 3 = 750
     * cents.
     */
    val totalPriceCents: Long get() = unitPriceCents * quantity
}
