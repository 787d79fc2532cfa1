package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    // Sends a partial update for a table and returns its summary; throws ApiException on a non-2xx status.
    suspend fun updateTable(
        baseUrl: String,
        accessToken: String,
        tableId: String,
        businessId: String,
        updates: Map<String, Any?>,
    ): TableSummary {
        val response = httpClient.patch("${normalizeApiBaseUrl(baseUrl)}/platform/erp/tables/$tableId") {
            bearerAuth(accessToken)
            if (businessId.isNotBlank()) {
                header("x-teldarix-erp-business-id", businessId)
            }
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                updates.forEach { (key, value) -> put(key, toJsonElement(value)) }
                // Written after the caller's updates, so it overrides any linkedBusinessId key in
                // them. A blank businessId sends neither this field nor the header.
                if (businessId.isNotBlank()) {
                    put("linkedBusinessId", businessId)
                }
            })
        }
        if (response.status.value !in 200..299) {
            // The body is read as plain text, so an error reply that isn't a TableSummary can
            // still supply the message.
            val errorBody = response.body<String>()
            throw ApiException(extractErrorMessage(errorBody))
        }
        return response.body()
    }
}
