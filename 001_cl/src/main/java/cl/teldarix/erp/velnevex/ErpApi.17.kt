package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete

object ErpApi {

    // Deletes one salesperson; a non-2xx reply is turned into an ApiException carrying the server's message.
    suspend fun deleteSalesperson(baseUrl: String, accessToken: String, salespersonId: String) {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.delete("$apiBaseUrl/platform/erp/team/salespeople/$salespersonId") {
            bearerAuth(accessToken)
        }
        // Any 2xx status, including 204 with no body, counts as success; the body is read only for
        // other statuses.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body()))
        }
    }

}
