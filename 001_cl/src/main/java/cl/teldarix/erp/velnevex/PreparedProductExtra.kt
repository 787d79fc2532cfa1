/*
 * Describes an extra attached to a prepared product as a serializable value, and flattens it into
 * a string-keyed map holding each of its seven fields.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding tolerates absent keys; quantity starts at 1.0 and price
 * is held as a Long count of cents.
 */
@Serializable
data class PreparedProductExtra(
    val name: String = "",
    val linkedInventoryItemId: String = "",
    val linkedProductName: String = "",
    val quantity: Double = 1.0,
    val unit: String = "unidad",
    val priceCents: Long = 0L,
    val notes: String = "",
)

/** The keys the product endpoints read for an extra. */
internal fun PreparedProductExtra.toApiMap(): Map<String, Any> = mapOf(
    "name" to name, "linkedInventoryItemId" to linkedInventoryItemId, "linkedProductName" to linkedProductName,
    "quantity" to quantity, "unit" to unit, "priceCents" to priceCents, "notes" to notes,
)
