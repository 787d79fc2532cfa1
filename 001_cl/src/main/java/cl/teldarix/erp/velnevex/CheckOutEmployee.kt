/*
 * Sends a workday check-out JSON body to the ERP API and returns the decoded overview on a 2xx
 * status, else throws ApiException.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

suspend fun checkOutEmployee(
    baseUrl: String,
    accessToken: String,
    businessId: String?,
    body: JsonObject
): ErpOverviewResponse {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val client = getHttpClient()

    val response = client.post("$apiBaseUrl/platform/erp/workday/check-out") {
        bearerAuth(accessToken)
        // A null or blank businessId leaves the business header out entirely.
        if (!businessId.isNullOrBlank()) {
            header("x-teldarix-erp-business-id", businessId)
        }
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    // Any status from 200 to 299, such as 201, counts as success.
    if (response.status.value in 200..299) {
        return response.body()
    }

    // The error body is read as plain text so extractErrorMessage can build the exception message.
    val errorBody = response.body<String>()
    throw ApiException(extractErrorMessage(errorBody))
}
