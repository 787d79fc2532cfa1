/*
 * Sends a JSON PATCH to the ERP products endpoint with a bearer token and business-id header;
 * non-2xx statuses raise ApiException, while a 2xx body is parsed as an object whose products
 * array becomes PreparedProductSummary items.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

suspend fun updateProductRemote(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
): List<PreparedProductSummary> {
    val normalizedBase = normalizeApiBaseUrl(baseUrl)
    val httpResponse: HttpResponse =
        httpClient.patch("$normalizedBase/platform/erp/products") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    if (httpResponse.status.value !in 200..299) {
        val text = httpResponse.body<String>()
        throw ApiException(extractErrorMessage(text))
    }
    val text = httpResponse.body<String>()
    // Extra response fields are ignored rather than failing decoding.
    val json = Json { ignoreUnknownKeys = true }
    val root = json.decodeFromString(JsonObject.serializer(), text)
    // A body without a products key yields an empty list instead of an error.
    val productsElement = root["products"] ?: return emptyList()
    // Re-serialized to text so the list serializer decodes it with the same lenient Json.
    val arrayText = productsElement.toString()
    return json.decodeFromString(ListSerializer(PreparedProductSummary.serializer()), arrayText)
}
