package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    // Posts a quantity change for an inventory item and decodes the returned item summary.
    suspend fun adjustInventory(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        itemId: String,
        quantityDelta: Long,
        note: String = "",
        clientOpId: String = "",
    ): InventoryItemSummary {
        val apiBase = normalizeApiBaseUrl(baseUrl)
        val response = getHttpClient().post("$apiBase/platform/erp/inventory/adjust") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            header("x-teldarix-erp-business-id", businessId)
            setBody(
                buildJsonObject {
                    put("itemId", itemId)
                    put("quantityDelta", quantityDelta)
                    // The note is always sent, even when empty.
                    put("note", note)
                    // A blank or default clientOpId leaves the key out of the request entirely
                    // instead of sending an empty string.
                    if (clientOpId.isNotBlank()) put("clientOpId", clientOpId)
                }
            )
        }

        // Any status outside 2xx throws ApiException, carrying the message extracted from the raw
        // text body, so no summary decode is attempted.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }

        return response.body<InventoryItemSummary>()
    }

}
