/*
 * Sends an authenticated DELETE for one reservation, scoped to a business by a header, and returns
 * whether the server answered with any 2xx status.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header

private suspend fun deleteReservation(
    baseUrl: String,
    reservationId: String,
    accessToken: String,
    businessId: String,
): Boolean {
    val response = httpClient.delete("${baseUrl.normalizeApiBaseUrl()}/platform/erp/reservations/$reservationId") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }
    return response.status.value in 200..299
}
