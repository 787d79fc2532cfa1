package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Renglón de una reserva.
 */
@Serializable
data class ErpReservationItemInfo(
    val source: String = "SERVICE",
    val refId: String = "",
    val name: String = "",
    val quantity: Double = 1.0,
    val unitPriceCents: Long = 0L,
)
