package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ErpApi {
    // Looks up a barcode in the Open Food Facts database; null when the product is not found.
    suspend fun lookupOpenFoodFactsDirect(barcode: String): InventoryItemSummary? {
        val response = httpClient.get("https://world.openfoodfacts.org/api/v2/product/$barcode.json")
        // Any non-2xx status counts as not found.
        if (response.status.value !in 200..299) return null

        // A body that is not valid JSON yields null instead of throwing.
        val json = runCatching { apiJson.parseToJsonElement(response.body<String>()) }.getOrNull() ?: return null
        val product = json.jsonObject["product"]?.jsonObject ?: return null
        val imageUrl = product["image_url"]?.jsonPrimitive?.contentOrNull
            ?: product["image_front_url"]?.jsonPrimitive?.contentOrNull
            ?: ""
        // Takes the first category tag and strips an "en:" prefix, so "en:snacks" becomes
        // "snacks".
        val category = product["categories_tags"]?.jsonArray?.firstOrNull()
            ?.jsonPrimitive?.contentOrNull
            ?.removePrefix("en:")
            ?: ""
        val name = product["product_name"]?.jsonPrimitive?.contentOrNull ?: ""
        // Only the first listed brand is kept: "Acme, Foo" becomes "Acme".
        val brand = product["brands"]?.jsonPrimitive?.contentOrNull?.substringBefore(',')?.trim().orEmpty()

        return InventoryItemSummary(
            name = name,
            brand = brand,
            categoryId = category,
            barcode = barcode,
            imageUrl = imageUrl
        )
    }
}
