/*
 * Posts a floor-configuration JSON object to the ERP tables endpoint with a bearer token, then
 * either parses the reply as FloorConfig or throws ApiException.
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

suspend fun saveFloorConfig(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
): FloorConfig {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response =
        httpClient.post("$apiBaseUrl/platform/erp/tables/floor-config") {
            bearerAuth(accessToken)
            // The business header is sent only when businessId has non-whitespace text, so a blank
            // id posts without it.
            if (!businessId.isNullOrBlank()) {
                header("x-teldarix-erp-business-id", businessId)
            }
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    // Any status from 200 to 299 counts as success: 201 is parsed as FloorConfig, while 404 reads
    // the body as text for the exception message.
    if (response.status.value in 200..299) {
        return response.body<FloorConfig>()
    }
    val errorBody = response.body<String>()
    throw ApiException(extractErrorMessage(errorBody))
}
