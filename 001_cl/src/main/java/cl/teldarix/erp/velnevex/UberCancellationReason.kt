package cl.teldarix.erp.velnevex

/**
 * Pairs a cancellation code with its label; internal, so usable within the module.
 */
internal data class UberCancellationReason(val code: String, val label: String)
