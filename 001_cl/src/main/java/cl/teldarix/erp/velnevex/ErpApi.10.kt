package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    /**
     * Opens the workday: posts the opening cash data and returns the overview,
     * or throws an ApiException with the server's message.
     */
    suspend fun openWorkday(
        baseUrl: String,
        accessToken: String,
        linkedSiteId: String?,
        openingCashCents: Long,
        businessId: String? = null
    ): ErpOverviewResponse {
        val httpResponse: HttpResponse = httpClient.post(normalizeApiBaseUrl(baseUrl) + "/platform/erp/workday/open") {
            bearerAuth(accessToken)
            // A null or blank business id sends no header at all, rather than an empty value.
            businessId
                ?.takeIf { it.isNotBlank() }
                ?.let { header("x-teldarix-erp-business-id", it) }
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    // Likewise, a null or blank site id is left out of the body entirely.
                    linkedSiteId?.takeIf { it.isNotBlank() }?.let { put("linkedSiteId", it) }
                    put("openingCashCents", openingCashCents)
                },
            )
        }
        // Only 2xx statuses are decoded as the overview.
        if (httpResponse.status.value !in 200..299) {
            // Error bodies are read as plain text because they need not match ErpOverviewResponse.
            // The extracted message becomes the ApiException text.
            throw ApiException(extractErrorMessage(httpResponse.body<String>()))
        }
        return httpResponse.body()
    }

}
