/*
 * Holds a serializable request to emit a sale document, in which only documentType must be given.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input take their default values on decoding, so a request with no items
 * decodes to an empty list.
 */
@Serializable
data class EmitSaleRequest(
    val saleId: String = "",
    val documentType: String,
    val boletaType: String = "AFECTA",
    val ambiente: String = "certificacion",
    val customerName: String = "",
    val customerRut: String = "",
    val referencia: String = "",
    val paymentMethod: String = "",
    val items: List<EmitSaleItemPayload> = emptyList(),
)
