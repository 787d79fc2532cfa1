/*
 * Serializable request description: method defaulting to POST, path, JSON body text and business
 * id.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ApiMutationPayload(
    val method: String = "POST",
    val path: String = "",
    val bodyJson: String = "",
    val businessId: String = "",
)
