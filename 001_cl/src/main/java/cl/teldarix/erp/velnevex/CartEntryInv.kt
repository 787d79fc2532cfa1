/*
 * Serializable pairing of an inventory item summary with a quantity, which defaults to zero.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class CartEntryInv(val qty: Int = 0, val item: InventoryItemSummary)
