/*
 * Serializable record of one offline item edit; every property defaults to empty, so absent keys
 * still decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class OfflineInventoryEditPayload(
    val businessId: String = "",
    val itemId: String = "",
    val updates: Map<String, String> = emptyMap(),
)
