package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    // Sends a PATCH request with the salesperson data and returns the parsed
    // summary, or throws an ApiException carrying the server's error message.
    suspend fun updateSalesperson(
        baseUrl: String,
        accessToken: String,
        salespersonId: String,
        name: String,
        email: String,
        role: String,
        avatarUrl: String = "",
        pin: String? = null
    ): SalespersonSummary {
        val base = normalizeApiBaseUrl(baseUrl)
        val client = httpClient
        val response = client.patch("$base/platform/erp/team/salespeople") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("salespersonId", salespersonId)
                put("name", name)
                put("email", email)
                put("role", role)
                put("avatarUrl", avatarUrl)
                // A null or blank pin leaves the key out of the body entirely, while avatarUrl is
                // always sent, even when empty.
                if (!pin.isNullOrBlank()) put("pin", pin)
            })
        }
        // Any 2xx status counts as success. For any other status the body is read as plain text
        // and passed to extractErrorMessage.
        if (response.status.value in 200..299) {
            return response.body<SalespersonSummary>()
        } else {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

}
