/*
 * Immutable record of a cash denomination's numeric value, display label and kind string.
 */
package cl.teldarix.erp.velnevex

data class CashDenomination(val value: Long, val label: String, val kind: String)
