/*
 * Posts a JSON body to the ERP produce endpoint with a bearer token and a business-id header, then
 * returns the product summaries from the response. A non-2xx status becomes an ApiException whose
 * message is taken from the error body. A response without a "products" field yields an empty
 * list.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal suspend fun fetchProducedProducts(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject
): List<PreparedProductSummary> {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.post("$apiBaseUrl/platform/erp/products/produce") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    // Any status from 200 to 299 counts as success; anything else, such as 404 or 500, throws
    // before parsing.
    val rawBody = if (response.status.value in 200..299) {
        response.body<String>()
    } else {
        val message = extractErrorMessage(response.body<String>())
        throw ApiException(message)
    }

    // Unknown keys are ignored, so extra response fields don't fail decoding.
    val json = Json {
        ignoreUnknownKeys = true
    }

    val producedBody = json.decodeFromString<JsonObject>(rawBody)
    val productsElement = producedBody["products"]
        ?: return emptyList()

    // The products element is turned back into text and decoded as a list, so a value that is not
    // an array fails here.
    return json.decodeFromString(
        ListSerializer(PreparedProductSummary.serializer()),
        productsElement.toString()
    )
}
