/*
 * Posts a JSON body to the ERP workday check-in endpoint with bearer authentication and an
 * optional business header, then decodes a success reply as an ErpOverviewResponse or throws
 * ApiException otherwise.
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

suspend fun checkInEmployeeRequest(
    baseUrl: String,
    accessToken: String,
    businessId: String?,
    body: JsonObject
): ErpOverviewResponse {
    val normalizedBase = normalizeApiBaseUrl(baseUrl)
    val client = getHttpClient()
    val url = buildString {
        append(normalizedBase)
        append("/platform/erp/workday/check-in")
    }

    val response = client.post(url) {
        bearerAuth(accessToken)
        // A null or whitespace-only businessId leaves the header off entirely rather than sending
        // an empty value.
        if (!businessId.isNullOrBlank()) {
            header("x-teldarix-erp-business-id", businessId)
        }
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    // Any 2xx counts as success, so 201 decodes while 404 falls through to the throw.
    if (response.status.value in 200..299) {
        return response.body<ErpOverviewResponse>()
    }
    // Non-2xx: the response text carries the server's error description
    throw ApiException(extractErrorMessage(response.body<String>()))
}
