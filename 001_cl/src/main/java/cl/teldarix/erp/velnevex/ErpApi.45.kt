package cl.teldarix.erp.velnevex

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    suspend fun verifyBusinessAccessPin(baseUrl: String, accessToken: String, businessId: String, pin: String): Boolean {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.post("$normalizedBaseUrl/platform/erp/businesses/$businessId/verify-pin") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("pin", pin)
            })
        }
        // Only a 2xx status yields true; the response body is never read, so any payload the
        // server returns is ignored.
        return response.status.value in 200..299
    }
    suspend fun verifySalespersonPin(baseUrl: String, accessToken: String, salespersonId: String, pin: String): Boolean {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        // Unlike the business check, the salesperson id travels in the JSON body rather than in
        // the URL path.
        val response = httpClient.post("$normalizedBaseUrl/platform/erp/team/salespeople/verify-pin") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("salespersonId", salespersonId)
                put("pin", pin)
            })
        }
        return response.status.value in 200..299
    }
}
