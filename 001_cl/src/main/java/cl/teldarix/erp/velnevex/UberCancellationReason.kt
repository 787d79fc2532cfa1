package cl.teldarix.erp.velnevex

/**
 * Pairs a cancellation code with its label; private, so usable only within this file.
 */
private data class UberCancellationReason(val code: String, val label: String)
