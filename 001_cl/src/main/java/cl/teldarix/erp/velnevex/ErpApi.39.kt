package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Looks up a barcode and returns the first catalog match, or null when the status is not 2xx,
 * "results" is missing or empty, or the body fails to parse.
 */
object ErpApi {
  suspend fun lookupBarcode(baseUrl: String, accessToken: String, businessId: String, barcode: String): InventoryItemSummary? {
    val apiBase =
      normalizeApiBaseUrl(baseUrl)

    // The barcode is URL-encoded so characters like "&" or spaces cannot split the query string.
    val response = httpClient.get("$apiBase/platform/product-catalog/search?query=${barcode.encodeURLParameter()}") {
      bearerAuth(accessToken)
      // A blank businessId sends no business header at all, rather than an empty one.
      if (businessId.isNotBlank()) header("x-teldarix-erp-business-id", businessId)
      contentType(ContentType.Application.Json)
    }

    if (response.status.value !in 200..299) return null

    return runCatching<InventoryItemSummary?> {
      val root = apiJson.parseToJsonElement(response.body<String>()).jsonObject
      val results = root["results"]?.jsonArray ?: return null
      if (results.isEmpty()) return null
      // Only the first match is used; any further results are ignored.
      val item = results[0].jsonObject
      // Missing text fields become empty strings. normalizedBarcode falls back to the response's
      // barcode, then to the barcode that was searched.
      InventoryItemSummary(
        id = item["id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        name = item["name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        brand = item["brand"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        category = item["category"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        imageUrl = item["imageUrl"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        localImagePath = item["localImagePath"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        normalizedBarcode = item["normalizedBarcode"]?.jsonPrimitive?.contentOrNull ?: item["barcode"]?.jsonPrimitive?.contentOrNull ?: barcode,
        barcode = item["barcode"]?.jsonPrimitive?.contentOrNull ?: barcode,
      )
    }.getOrElse {
      null
    }
  }

  suspend fun saveProductCatalogItem(
    baseUrl: String,
    accessToken: String,
    barcode: String,
    name: String,
    brand: String,
    category: String,
    description: String,
    imageUrl: String,
    source: String,
  ) {
    val apiBase =
      normalizeApiBaseUrl(baseUrl)
    httpClient.post("$apiBase/platform/product-catalog/save") {
      bearerAuth(accessToken)
      contentType(ContentType.Application.Json)
      setBody(
        buildJsonObject {
          put("barcode", barcode)
          put("name", name)
          // Blank optional fields are left out of the body, while barcode, name and source are
          // always sent.
          if (brand.isNotBlank()) put("brand", brand)
          if (category.isNotBlank()) put("category", category)
          if (description.isNotBlank()) put("description", description)
          if (imageUrl.isNotBlank()) put("imageUrl", imageUrl)
          put("source", source)
        },
      )
    }
  }

}
