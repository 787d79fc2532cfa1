package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

/**
 * Posts a finance entry and returns the server's summary.
 */
suspend fun createFinanceEntry(
    apiBaseUrl: String,
    accessToken: String,
    body: JsonObject
): FinanceEntrySummary {
    val response = httpClient.post("$apiBaseUrl/platform/erp/finance/entries") {
        bearerAuth(accessToken)
        contentType(ContentType.Application.Json)
        setBody(body)
    }
    if (response.status.value in 200..299) return response.body<FinanceEntrySummary>()
    // Any non-2xx status reads the body as text and throws ApiException instead of returning.
    throw ApiException(extractErrorMessage(response.body<String>()))
}
