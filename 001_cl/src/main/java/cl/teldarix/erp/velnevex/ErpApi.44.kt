package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ErpApi {

    suspend fun generateInventoryBarcode(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        excludeItemId: String? = null,
        excludeBarcodes: List<String> = emptyList()
    ): String {
        val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/inventory/generate-barcode") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            header("x-teldarix-erp-business-id", businessId)
            setBody(buildJsonObject {
                put("businessId", businessId)
                // A null or blank id is omitted rather than sent as empty.
                if (!excludeItemId.isNullOrBlank()) {
                    put("excludeItemId", excludeItemId)
                }
                // Entries are trimmed and blanks dropped; if none remain, the "excludeBarcodes"
                // key is left out entirely.
                val excluded = excludeBarcodes
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                if (excluded.isNotEmpty()) {
                    put(
                        "excludeBarcodes",
                        buildJsonArray {
                            excluded.forEach { add(it) }
                        }
                    )
                }
            })
        }
        val body = response.body<String>()
        // The body is read before the status check so that a non-2xx response can still supply its
        // error message to ApiException.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(body))
        }
        val json = apiJson.parseToJsonElement(body).jsonObject
        // A missing or null "barcode" field returns an empty string instead of throwing, so
        // callers must check for blank.
        return json["barcode"]?.jsonPrimitive?.contentOrNull.orEmpty()
    }

    suspend fun bulkUpsertInventory(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        items: List<Map<String, Any?>>
    ) {
        val body = buildJsonObject {
            put("linkedBusinessId", businessId)
            put("items", buildJsonArray {
                items.forEach { item ->
                    add(buildJsonObject {
                        item.forEach { (key, value) ->
                            put(key, toJsonElement(value))
                        }
                    })
                }
            })
        }
        // The JSON is built once, so the queued payload string and the live request carry
        // identical content.
        offlineFallbackOrEnqueue(
            "POST",
            "/platform/erp/inventory/bulk-upsert",
            body.toString(),
            businessId,
            "Carga masiva (offline)",
            { Unit }
        ) {
            bulkUpsertInventoryRequest(baseUrl, accessToken, businessId, body)
        }
    }
}
