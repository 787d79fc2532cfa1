package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    /**
     * Sends one salesperson's fingerprint template and returns the server's summary. A non-2xx
     * response throws ApiException.
     */
    suspend fun updateSalespersonFingerprint(
        baseUrl: String,
        accessToken: String,
        salespersonId: String,
        fingerprintTemplate: String,
    ): SalespersonSummary {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response: HttpResponse = httpClient.patch("$apiBaseUrl/platform/erp/team/salespeople/fingerprint") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("salespersonId", salespersonId)
                put("fingerprintTemplate", fingerprintTemplate)
            })
        }
        // Any 2xx status counts as success, and only then is the body decoded as a
        // SalespersonSummary, so an error body is never parsed as one.
        if (response.status.value in 200..299) {
            return response.body<SalespersonSummary>()
        }
        // Non-2xx: surface the server's error message
        throw ApiException(extractErrorMessage(response.body<String>()))
    }
}
