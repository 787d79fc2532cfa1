package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

object ErpApi {

    // --- Team / Salespeople ---

suspend fun createSalesperson(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    name: String,
    email: String,
    role: String
): SalespersonSummary {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.post("$apiBaseUrl/platform/erp/team/salespeople") {
        bearerAuth(accessToken)
        contentType(ContentType.Application.Json)
        // businessId goes in the JSON body, not the URL path.
        setBody(mapOf("name" to name, "email" to email, "role" to role, "businessId" to businessId))
    }
    // On a non-2xx status the body is read as raw text and thrown as ApiException, so error
    // payloads are never parsed as SalespersonSummary.
    if (!response.status.isSuccess()) {
        val raw = response.body<String>()
        throw ApiException(extractErrorMessage(raw))
    }
    return response.body<SalespersonSummary>()
}

}
