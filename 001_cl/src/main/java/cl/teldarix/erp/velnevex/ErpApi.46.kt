package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    /**
     * Posts one salesperson's PIN with bearer auth and returns the summary the server sends back;
     * throws ApiException on any non-2xx status.
     */
    suspend fun setSalespersonPin(
        baseUrl: String,
        accessToken: String,
        salespersonId: String,
        pin: String,
    ): SalespersonSummary {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val client = getHttpClient()
        val endpoint = "$apiBaseUrl/platform/erp/team/salespeople/set-pin"
        val response = client.post {
            url(endpoint)
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("salespersonId", salespersonId)
                    // The PIN goes out as a JSON string, so leading zeros are kept.
                    put("pin", pin)
                },
            )
        }
        // Any non-2xx reply is read as text and turned into an error message.
        if (response.status.value in 200..299) {
            // A 2xx body that doesn't deserialize fails here, not as ApiException.
            return response.body<SalespersonSummary>()
        }
        throw ApiException(extractErrorMessage(response.body<String>()))
    }
}
