package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.url
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class ErpApi {
  suspend fun deleteKdsZone(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    zoneId: String,
  ): List<KdsZoneConfig> {
    val normalizedBaseUrl = baseUrl.normalizeApiBaseUrl()
    val response =
      httpClient.delete {
        url("$normalizedBaseUrl/platform/erp/kds-zones/$zoneId")
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
      }
    // Statuses outside 200..299 throw before any decoding.
    if (response.status.value !in 200..299) {
      throw ApiException(response.body<String>().extractErrorMessage())
    }

    // A 2xx body that does not decode as a zone list yields an empty list, not an error.
    return runCatching { apiJson.decodeFromString<List<KdsZoneConfig>>(response.body<String>()) }.getOrDefault(emptyList())
  }

  private fun decodeWarehouseItems(body: String): List<ErpWarehouse> {
    // A non-object body, a missing "items" key or an undecodable array all yield an empty list.
    val payload = runCatching { apiJson.parseToJsonElement(body).jsonObject }.getOrNull() ?: return emptyList()
    return payload["items"]
      ?.let { items ->
        runCatching { apiJson.decodeFromString<List<ErpWarehouse>>(items.jsonArray.toString()) }
          .getOrDefault(emptyList())
      }
      ?: emptyList()
  }

}
