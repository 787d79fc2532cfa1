/*
 * Posts a JSON body to the ERP inventory bulk-upsert endpoint with bearer auth. It completes
 * silently on any 2xx status, and otherwise throws ApiException carrying the text that
 * extractErrorMessage pulls from the response body.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

internal suspend fun bulkUpsertInventoryRequest(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject
) {
    val api = normalizeApiBaseUrl(baseUrl)

    val response = httpClient.post("$api/platform/erp/inventory/bulk-upsert") {
        bearerAuth(accessToken)
        // A blank or whitespace-only businessId leaves the header out instead of sending an empty
        // value.
        if (businessId.isNotBlank()) {
            header("x-teldarix-erp-business-id", businessId)
        }
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    if (response.status.value !in 200..299) {
        val msg = response.body<String>().extractErrorMessage()
        throw ApiException(msg)
    }
}
