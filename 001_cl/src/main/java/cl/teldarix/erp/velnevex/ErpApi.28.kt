package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

object ErpApi {

    /**
     * Voids a sale document.
     * Backend: POST /platform/erp/sales/:id/void
     * Returns the response fields, or an empty map when the body is not a JSON object.
     */
    suspend fun voidSaleDocument(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        saleId: String,
        reason: String = "",
        operatorName: String = "",
    ): Map<String, Any?> {
        val url = normalizeApiBaseUrl(baseUrl) + "/platform/erp/sales/$saleId/void"
        val response = httpClient.post(url) {
            bearerAuth(accessToken)
            // The business header is only sent when an id is given
            businessId.takeIf { it.isNotBlank() }?.let { header("x-teldarix-erp-business-id", it) }
            contentType(ContentType.Application.Json)
            // Both fields are trimmed, so whitespace-only input is sent as an empty string.
            setBody(VoidSaleRequest(reason = reason.trim(), operatorName = operatorName.trim()))
        }
        // Any non-2xx status throws with the message pulled from the body, so callers never get a
        // map for a failed void.
        if (!response.status.isSuccess()) throw ApiException(extractErrorMessage(response.body<String>()))
        // A success with an empty, non-JSON or non-object body returns an empty map instead of
        // failing, so an empty map can still mean the void went through.
        return try {
            Json.parseToJsonElement(response.body<String>()).jsonObject
                .mapValues { (_, v) -> toJsonPrimitive(v) }
        } catch (_: Exception) { emptyMap() }
    }
}
