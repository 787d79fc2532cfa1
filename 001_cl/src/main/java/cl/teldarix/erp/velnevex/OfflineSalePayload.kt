/*
 * Holds one sale recorded offline as a serializable record; fields missing from decoded input take
 * the defaults: a boleta, cash payment and a 0.19 tax rate.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Sale lines are carried twice, as raw JSON text in linesJson and as typed emitItems, and nothing
 * here keeps the two consistent.
 */
@Serializable
data class OfflineSalePayload(
    val businessId: String = "",
    val documentType: String = "BOLETA",
    val boletaType: String = "AFECTA",
    val customerName: String = "",
    val customerRut: String = "",
    val paymentMethod: String = "EFECTIVO",
    val salespersonName: String = "",
    val taxRate: Double = 0.19,
    val linesJson: String = "[]",
    val clientSaleId: String = "",
    val emitItems: List<EmitSaleItemPayload> = emptyList()
)
