/*
 * Sends a JSON order body to the ERP orders endpoint with bearer authentication and a business-id
 * header, then decodes the reply into an OrderSummary; a non-2xx status or an unreadable reply is
 * raised as ApiException.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

suspend fun createOrder(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject
): OrderSummary {
    val url = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.post("$url/platform/erp/orders") {
        bearerAuth(accessToken)
        contentType(ContentType.Application.Json)
        header("x-teldarix-erp-business-id", businessId)
        setBody(body)
    }
    // The body is read as text first so that both the error path and the decode step can use it.
    val text = response.body<String>()
    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(text))
    }
    return try {
        apiJson.decodeFromString(OrderSummary.serializer(), text)
    } catch (error: Throwable) {
        // Any decoding failure becomes an ApiException, with a fixed message when the error has
        // none.
        throw ApiException(error.message ?: "No pudimos leer la respuesta del servidor.")
    }
}
