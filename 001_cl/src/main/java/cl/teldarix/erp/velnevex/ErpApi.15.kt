package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {

    suspend fun updateInventoryItem(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        itemId: String,
        updates: Map<String, String>,
        packages: List<PackagePresentation>? = null,
    ): InventoryItemSummary {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response =
            getHttpClient().patch("$normalizedBaseUrl/platform/erp/inventory/items") {
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                header("x-teldarix-erp-business-id", businessId)
                setBody(
                    buildJsonObject {
                        // A flag value other than exactly "true" or "false" (for example "True" or
                        // "1") throws here, before any request is sent.
                        updates.forEach { (key, value) ->
                            when (key) {
                                // These flags are sent as JSON booleans; anything else stays a string.
                                "syncLinkedStock", "isWeighted", "allowsLooseFraction" ->
                                    put(
                                        key,
                                        value.toBooleanStrictOrNull()
                                            ?: throw IllegalArgumentException("Valor booleano inválido para $key."),
                                    )
                                else -> put(key, value)
                            }
                        }
                        // Written after the updates loop, so it replaces any "itemId" entry in
                        // updates; the same holds for "packages" below.
                        put("itemId", itemId)
                        // A null list leaves the field out entirely, while an empty list sends an
                        // empty array.
                        packages?.let { put("packages", packagePresentationsJson(it)) }
                    },
                )
            }
        // Failed responses are read as plain text for the error message instead of being parsed as
        // a summary.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        return response.body()
    }

}
