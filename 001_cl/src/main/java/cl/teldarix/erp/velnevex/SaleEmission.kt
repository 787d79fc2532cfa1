package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Result DTO for emitting a sale.
 */
@Serializable
data class SaleEmission(
    val emitted: Boolean = false,
    val message: String = "",
    val tipoDte: Int = 0,
    val dteFolio: Int = 0,
    val rutEmisor: String = "",
    val trackId: String? = null,
    val ambiente: String = "",
    val pdf417: String = "",
)
