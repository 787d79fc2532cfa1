/*
 * Sends an authenticated DELETE for one promotion under the given business and returns nothing on
 * success. Any status outside 200..299 becomes an ApiException carrying the message extracted from
 * the response body.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header

internal suspend fun deletePromotionRequest(
    baseUrl: String,
    promotionId: String,
    accessToken: String,
    businessId: String,
) {
    val base = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.delete("$base/platform/erp/promotions/$promotionId") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }
    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(response.body<String>()))
    }
}
