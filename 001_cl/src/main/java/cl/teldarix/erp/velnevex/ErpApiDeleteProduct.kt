/*
 * Sends an authenticated DELETE for one product under the given business and returns the product
 * summaries the server sends back. A status outside 200..299 becomes an ApiException carrying the
 * message extracted from the response body. A successful body is parsed as a JSON object, and its
 * "products" field is decoded into summaries.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal suspend fun deleteProductRequest(
    baseUrl: String,
    productId: String,
    accessToken: String,
    businessId: String,
): List<PreparedProductSummary> {
    val base = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.delete("$base/platform/erp/products/$productId") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }
    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(response.body<String>()))
    }
    val body = response.body<String>()
    val json = Json { ignoreUnknownKeys = true }
    val envelope = json.decodeFromString(JsonObject.serializer(), body)
    // A successful body that lacks a "products" key yields an empty list rather than an error.
    val productsArr = envelope["products"] ?: return emptyList()
    return json.decodeFromString(ListSerializer(PreparedProductSummary.serializer()), productsArr.toString())
}
