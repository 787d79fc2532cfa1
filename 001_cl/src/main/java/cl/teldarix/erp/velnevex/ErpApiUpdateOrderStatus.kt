/*
 * Sends a JSON PATCH to the order-status endpoint under the base URL from normalizeApiBaseUrl,
 * with a bearer token, and returns nothing on success; any other status becomes an ApiException.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

suspend fun updateOrderStatus(baseUrl: String, accessToken: String, body: JsonObject) {
    val normalizedBase = normalizeApiBaseUrl(baseUrl)
    val httpResponse: HttpResponse =
        httpClient.patch("$normalizedBase/platform/orders/status") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    // The range is inclusive, so 204 returns normally, while 404 reads the body text for the error
    // message.
    if (httpResponse.status.value !in 200..299) {
        val text = httpResponse.body<String>()
        throw ApiException(extractErrorMessage(text))
    }
}
