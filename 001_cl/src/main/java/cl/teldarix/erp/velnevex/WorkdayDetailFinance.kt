package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input lacking any field; the amount is held as
 * whole cents in a Long.
 */
@Serializable
data class WorkdayDetailFinance(
    val id: String = "",
    val type: String = "",
    val status: String = "",
    val category: String = "",
    val title: String = "",
    val amountCents: Long = 0L,
    val note: String = "",
    val occurredOn: String? = null,
    val createdAt: String? = null,
    val isPurchase: Boolean = false,
    // Medio de pago del movimiento; vacío por defecto.
    val paymentMethod: String = "",
    // Jornada asociada a este movimiento (null = sin jornada).
    val workdaySessionId: String? = null,
    // Documento de venta de origen, si lo hay.
    val saleDocumentId: String? = null
)
