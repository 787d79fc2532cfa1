package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/** Ítem de una venta a emitir. */
@Serializable
data class EmitSaleItemPayload(
    val nombre: String,
    val cantidad: Double,
    val precioUnitarioCents: Long,
    val esExento: Boolean = false,
    val unidadMedida: String = ""
)
