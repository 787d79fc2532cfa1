/*
 * Posts the caller's JSON body, with bearer auth, to the close endpoint for one table. It returns
 * the decoded TableSummary on a 2xx status and otherwise throws ApiException.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

/**
 * Cierra mesa.
 */
internal class ErpApiCloseTableCall(
    private val baseUrl: String,
    private val tableId: String,
    private val accessToken: String,
    private val body: JsonObject,
) {
    suspend operator fun invoke(): TableSummary {
        val apiBaseUrl = baseUrl.normalizeApiBaseUrl()
        val response: HttpResponse = httpClient.post("$apiBaseUrl/platform/erp/tables/$tableId/close") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(body)
        }

        // Only statuses 200 through 299 are decoded; any 3xx, 4xx or 5xx falls through to the
        // throw.
        if (response.status.value in 200..299) {
            return response.body<TableSummary>()
        }

        // The body is read as plain text, so an error payload of any shape reaches
        // extractErrorMessage.
        throw ApiException(response.body<String>().extractErrorMessage())
    }
}
