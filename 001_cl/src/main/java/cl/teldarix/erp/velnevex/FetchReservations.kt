/*
 * Fetches one business's reservations as raw text, using the same URL normalization, bearer token
 * and business-id header as the promotions request.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header

/**
 * GET /platform/erp/reservations
 *
 * Returns the raw response body of reservations for the given business.
 */
suspend fun fetchReservations(
    baseUrl: String,
    accessToken: String,
    businessId: String,
): String {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val client = getHttpClient()
    val response = client.get("$apiBaseUrl/platform/erp/reservations") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }

    // The body is read once, before the status check, so both the success result and the error
    // message come from this single read.
    val body: String = response.body()

    return if (response.status.value in 200..299) {
        body
    } else {
        // Non-2xx responses never return; callers get an ApiException whose message is taken from
        // the error body.
        throw ApiException(extractErrorMessage(body))
    }
}
