/*
 * Pairs a combo summary with a quantity that defaults to zero, serializable through
 * kotlinx.serialization.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class CartEntryCombo(val qty: Int = 0, val item: ComboSummary)
