/*
 * Serializable wrapper for a terminals list; a missing key decodes to an empty list.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class MercadoPagoPointTerminalsEnvelope(
    val terminals: List<MercadoPagoPointTerminal> = emptyList(),
)
