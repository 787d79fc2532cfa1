/*
 * Sends a JSON PATCH for one reservation, with the same bearer token and business-id header, and
 * reports only whether the status was 2xx.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

internal suspend fun patchReservation(baseUrl: String, reservationId: String, accessToken: String, businessId: String, body: JsonObject): Boolean {
    val url = "${normalizeApiBaseUrl(baseUrl)}/platform/erp/reservations/$reservationId"

    val status = httpClient.patch(url) {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    // The response body is never read here, so any server error message is dropped and a non-2xx
    // status yields false rather than an ApiException.
    return status.status.value in 200..299
}
