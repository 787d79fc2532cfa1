package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ErpApi {
    // region Public API — Inventory Items
    suspend fun createInventoryItem(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        name: String,
        barcode: String,
        sku: String,
        category: String,
        subcategory: String,
        brand: String,
        description: String,
        priceCents: Long,
        costCents: Long,
        wholesalePriceCents: Long,
        wholesaleMinQty: Int,
        stock: Double,
        minimumStock: Double,
        unit: String,
        inventoryKind: String,
        contentUnit: String,
        contentPerUnit: Double,
        unitsPerPack: Int,
        packsPerCase: Int,
        allowsLooseFraction: Boolean,
        isWeighted: Boolean,
        weightUnit: String,
        packages: List<PackagePresentation>,
        linkedInventoryItemId: String,
        linkedItemQuantity: Double,
        clientOpId: String,
    ): InventoryItemSummary {
        // A blank id gets a fresh one on every call, so a caller that retries one creation must
        // pass the same non-blank id each time.
        val effectiveClientOpId = clientOpId.ifBlank { newClientOpId() }
        val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/inventory/items") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // The business id goes in both this header and the body.
            header("x-teldarix-erp-business-id", businessId)
            setBody(
                buildJsonObject {
                    put("clientOpId", effectiveClientOpId)
                    put("businessId", businessId)
                    put("name", name)
                    put("barcode", barcode)
                    put("sku", sku)
                    put("category", category)
                    put("subcategory", subcategory)
                    put("brand", brand)
                    put("description", description)
                    put("priceCents", priceCents)
                    put("costCents", costCents)
                    put("wholesalePriceCents", wholesalePriceCents)
                    put("wholesaleMinQty", wholesaleMinQty)
                    // The stock parameter is sent as "initialStock", not "stock".
                    put("initialStock", stock)
                    put("minimumStock", minimumStock)
                    put("unit", unit)
                    put("inventoryKind", inventoryKind)
                    put("contentUnit", contentUnit)
                    put("contentPerUnit", contentPerUnit)
                    put("unitsPerPack", unitsPerPack)
                    put("packsPerCase", packsPerCase)
                    put("allowsLooseFraction", allowsLooseFraction)
                    put("isWeighted", isWeighted)
                    put("weightUnit", weightUnit)
                    put("packages", packagePresentationsJson(packages))
                    put("linkedInventoryItemId", linkedInventoryItemId)
                    put("linkedItemQuantity", linkedItemQuantity)
                },
            )
        }
        // Any non-2xx status throws ApiException, with the message taken from the raw response
        // body.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        val parsed = apiJson.parseToJsonElement(response.body<String>())
        // Throws if the body is not a JSON object, for example a bare array.
        val responseObject = parsed.jsonObject
        // A missing "items" key gives an empty list, so the search below falls through to the
        // whole response.
        val items = responseObject["items"]?.jsonArray.orEmpty()
        // Prefer the returned item matching by barcode, SKU, or name and category;
        // otherwise fall back to the first item, then to the whole response.
        val matchedItem = items.firstOrNull { entry ->
            val item = entry.jsonObject
            // Blank barcode or SKU never counts as a match, so items with empty codes are not
            // picked by that field.
            val barcodeMatches = barcode.isNotBlank() && item["barcode"]?.jsonPrimitive?.contentOrNull.orEmpty() == barcode
            val skuMatches = sku.isNotBlank() && item["sku"]?.jsonPrimitive?.contentOrNull.orEmpty() == sku
            // This check has no blank guard: with an empty name and category it matches any item
            // lacking both fields.
            val nameMatches = item["name"]?.jsonPrimitive?.contentOrNull.orEmpty() == name &&
                item["category"]?.jsonPrimitive?.contentOrNull.orEmpty() == category
            barcodeMatches || skuMatches || nameMatches
        } ?: responseObject["items"]?.jsonArray?.firstOrNull() ?: parsed
        return apiJson.decodeFromString(InventoryItemSummary.serializer(), matchedItem.toString())
    }
}
