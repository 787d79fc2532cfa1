package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject

object ErpApi {
  // Posts a catalog item to the product-catalog save endpoint and returns the saved summary;
  // a non-2xx response is turned into an ApiException carrying the server's error message.
  suspend fun saveCatalogItem(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    item: Map<String, Any?>,
  ): InventoryItemSummary {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.post("${apiBaseUrl}/platform/product-catalog/save") {
      bearerAuth(accessToken)
      contentType(ContentType.Application.Json)
      // Each map entry is converted separately because Any? values have no serializer; the map's
      // keys become the JSON field names.
      setBody(buildJsonObject { for ((k, v) in item) put(k, toJsonElement(v)) })
    }
    // Error bodies are read as plain text, not decoded as InventoryItemSummary, so the summary is
    // parsed only after a 2xx status.
    if (response.status.value !in 200..299) throw ApiException(extractErrorMessage(response.body<String>()))
    return response.body<InventoryItemSummary>()
  }

}
