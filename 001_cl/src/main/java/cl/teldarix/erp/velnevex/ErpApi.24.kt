package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject

object ErpApi {
    // Sends the given fields as a JSON object in a PATCH request; a non-2xx status raises ApiException.
    suspend fun updateBusiness(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        updates: Map<String, Any?>,
    ) {
        val url = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.patch("$url/platform/erp/businesses/$businessId") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                // Only keys present in updates are sent, each value converted by toJsonElement; an
                // empty map still sends an empty JSON object.
                updates.forEach { (key, value) ->
                    put(key, toJsonElement(value))
                }
            })
        }
        // Any status outside 200..299 counts as failure, including 3xx responses.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }
}
