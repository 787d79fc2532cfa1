/*
 * Serializable terminal record whose defaults let absent JSON keys decode as empty, zero or
 * UNDEFINED.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class MercadoPagoPointTerminal(
    val id: String = "",
    val posId: Int = 0,
    val storeId: String = "",
    val externalPosId: String = "",
    val operatingMode: String = "UNDEFINED",
)
