/*
 * Posts a JSON body to the ERP products endpoint with bearer auth and a business-id header, and
 * decodes the "products" array of a 2xx response into PreparedProductSummary values. Any other
 * status becomes an ApiException carrying the message extractErrorMessage reads from the body.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

private suspend fun fetchProducts(
  baseUrl: String,
  accessToken: String,
  businessId: String,
  body: kotlinx.serialization.json.JsonObject
): List<PreparedProductSummary> {
  val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
  val response =
    httpClient
      .preparePost(apiBaseUrl + "/platform/erp/products") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
      }
      .execute()

  if (response.status.value in 200..299) {
    val responseText = response.body<String>()
    // ignoreUnknownKeys lets product entries carry fields PreparedProductSummary does not declare.
    val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
    val root = json.decodeFromString<kotlinx.serialization.json.JsonObject>(responseText)
    // A missing "products" key yields an empty list, not an error; otherwise that element is
    // turned back into text and decoded as a list.
    val products =
      root["products"] ?: return emptyList()
    return json.decodeFromString(
      kotlinx.serialization.builtins.ListSerializer(PreparedProductSummary.serializer()),
      products.toString()
    )
  }

  throw ApiException(extractErrorMessage(response.body<String>()))
}
