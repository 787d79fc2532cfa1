/*
 * Describes one stock quantity change for an item, as a serializable record.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept input that lacks any of these fields.
 */
@Serializable
data class OfflineStockAdjustPayload(
    val businessId: String = "",
    val itemId: String = "",
    val quantityDelta: Double = 0.0,
    val note: String = "",
    val clientOpId: String = "",
)
