/*
 * Serializable wrapper for a list of payment terminals; a missing list decodes as empty.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpPaymentTerminalsEnvelope(
    val terminals: List<ErpPaymentTerminal> = emptyList(),
)
