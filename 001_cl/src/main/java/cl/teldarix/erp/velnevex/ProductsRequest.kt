/*
 * Fetches the product list for one business from the ERP platform API and returns the unparsed
 * body text; as a private top-level class, it can be used only inside this file.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header

private class ProductsRequest(
    private val baseUrl: String,
    private val accessToken: String,
    private val businessId: String
) : suspend () -> String {
    override suspend operator fun invoke(): String {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val client = getHttpClient()
        val response = client.get("$apiBaseUrl/platform/erp/products") {
            bearerAuth(accessToken)
            // The business id goes in a custom header beside the bearer token, so both travel with
            // the single GET.
            header("x-teldarix-erp-business-id", businessId)
        }
        if (response.status.value !in 200..299) {
            val errorBody = response.body<String>()
            throw ApiException(extractErrorMessage(errorBody))
        }
        return response.body<String>()
    }
}
