/*
 * Fetches the payment-terminal list for one business from the ERP platform API and returns the raw
 * response body as a string; callers run it by invoking the instance as a suspend function.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header

internal class PaymentTerminalsRequest(
    private val baseUrl: String,
    private val accessToken: String,
    private val businessId: String
) : suspend () -> String {
    override suspend operator fun invoke(): String {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val client = getHttpClient()
        val response = client.get("$apiBaseUrl/platform/erp/payment-terminals") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }
        // Any status outside 200..299, such as 404 or 500, has its body read as text and thrown as
        // ApiException instead of being returned.
        if (response.status.value !in 200..299) {
            val errorBody = response.body<String>()
            throw ApiException(extractErrorMessage(errorBody))
        }
        return response.body<String>()
    }
}
