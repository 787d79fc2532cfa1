/*
 * Fetches one business's promotions as raw text through the client from getHttpClient, selecting
 * the business by header rather than by URL path.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header

/** GET /platform/erp/promotions */
suspend fun fetchPromotions(baseUrl: String, accessToken: String, businessId: String): String {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val client = getHttpClient()
    val response = client.get("$apiBaseUrl/platform/erp/promotions") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }

    // Any 2xx status returns the body unparsed; any other, such as 404, reads the body only to
    // build the ApiException message.
    return if (response.status.value in 200..299) {
        response.body()
    } else {
        val errorBody: String = response.body()
        throw ApiException(extractErrorMessage(errorBody))
    }
}
