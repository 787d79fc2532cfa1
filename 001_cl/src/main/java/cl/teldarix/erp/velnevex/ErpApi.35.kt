package cl.teldarix.erp.velnevex

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {

    // ── Editar / Eliminar productos ──────────────────────────────────────────

    suspend fun updateProduct(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        productId: String,
        updates: Map<String, Any?>,
    ): List<PreparedProductSummary> {
        // El productId va dentro del body; los números se envían como Double.
        val body = buildJsonObject {
            // Here productId is sent in the body, while delete puts it in the path.
            put("productId", productId)
            // Each entry is written after productId, so an updates key named "productId" replaces
            // it. Numbers go out as Double (an Int 5 becomes 5.0), and any other value is sent as
            // its toString() text.
            updates.forEach { (k, v) ->
                when (v) {
                    is String -> put(k, v)
                    is Number -> put(k, v.toDouble())
                    is Boolean -> put(k, v)
                    else -> put(k, v.toString())
                }
            }
        }
        val payload = body.toString()
        // While offline the caller gets an empty list, not the products the server would return.
        return offlineFallbackOrEnqueue(
            "PATCH", "/platform/erp/products", payload,
            businessId, "Editar producto (offline)",
            { emptyList() },
        ) { updateProductRemote(baseUrl, accessToken, businessId, body) }
    }

    /**
     * The id travels only in the path, so the queued payload is empty.
     */
    suspend fun deleteProduct(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        productId: String,
    ): List<PreparedProductSummary> =
        offlineFallbackOrEnqueue(
            "DELETE", "/platform/erp/products/$productId", "",
            businessId, "Eliminar producto (offline)",
            { emptyList() },
        ) { deleteProductRemote(baseUrl, productId, accessToken, businessId) }

    suspend fun produceProduct(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        productId: String,
        batches: Int = 1,
    ): List<PreparedProductSummary> {
        // The id is generated once, before the body is built, so the queued request and the remote
        // call share it.
        val clientOpId = newClientOpId()
        val body = buildJsonObject {
            put("clientOpId", clientOpId)
            put("productId", productId)
            put("batches", batches)
        }
        return offlineFallbackOrEnqueue(
            "POST", "/platform/erp/products/produce", body.toString(),
            businessId, "Producción (offline)",
            { emptyList() },
        ) { produceProductRemote(baseUrl, accessToken, businessId, body) }
    }

    // ── Promociones ──────────────────────────────────────────────────────────

    private fun localPromotion(id: String, payload: Map<String, Any?>) = PromotionSummary(
        id = id,
        name = payload["name"] as? String ?: "",
        description = payload["description"] as? String ?: "",
        type = payload["type"] as? String ?: "PERCENT",
        valueCents = (payload["valueCents"] as? Number)?.toLong() ?: 0,
        percentOff = (payload["percentOff"] as? Number)?.toDouble() ?: 0.0,
        startDate = payload["startDate"] as? String ?: "",
        endDate = payload["endDate"] as? String ?: "",
        isActive = payload["isActive"] as? Boolean ?: true,
    )

    /**
     * The fallbacks match localPromotion's for the fields both build, so the offline summary
     * agrees with what is sent. Absent numeric fields are sent as 0, not omitted.
     */
    private fun promotionBody(payload: Map<String, Any?>) = buildJsonObject {
        put("name", payload["name"] as? String ?: "")
        put("description", payload["description"] as? String ?: "")
        put("type", payload["type"] as? String ?: "PERCENT")
        put("valueCents", (payload["valueCents"] as? Number)?.toLong() ?: 0L)
        put("percentOff", (payload["percentOff"] as? Number)?.toDouble() ?: 0.0)
        put("paymentMethodDiscounts", buildJsonArray {
            (payload["paymentMethodDiscounts"] as? List<*>)?.forEach { entry ->
                val item = entry as? Map<*, *> ?: return@forEach
                add(buildJsonObject {
                    put("method", item["method"]?.toString() ?: "")
                    put("type", item["type"]?.toString() ?: "FIXED")
                    put("valueCents", (item["valueCents"] as? Number)?.toLong() ?: 0L)
                    put("percentOff", (item["percentOff"] as? Number)?.toDouble() ?: 0.0)
                })
            }
        })
        // Compra X / Lleva Y
        put("buyQty", (payload["buyQty"] as? Number)?.toInt() ?: 0)
        put("getQty", (payload["getQty"] as? Number)?.toInt() ?: 0)
        // Precio por cantidad (pack)
        put("bundleSize", (payload["bundleSize"] as? Number)?.toInt() ?: 0)
        put("bundlePriceCents", (payload["bundlePriceCents"] as? Number)?.toLong() ?: 0L)
        // Compra mínima
        put("minPurchaseCents", (payload["minPurchaseCents"] as? Number)?.toLong() ?: 0L)
        put("applicableProducts", buildJsonArray {
            (payload["applicableProducts"] as? List<*>)?.forEach { entry ->
                val item = entry as? Map<*, *> ?: return@forEach
                add(buildJsonObject {
                    put("id", item["id"]?.toString() ?: "")
                    put("name", item["name"]?.toString() ?: "")
                })
            }
        })
        put("applicableCategories", buildJsonArray {
            (payload["applicableCategories"] as? List<*>)?.forEach { add(it.toString()) }
        })
        put("startDate", payload["startDate"] as? String ?: "")
        put("endDate", payload["endDate"] as? String ?: "")
        put("isActive", payload["isActive"] as? Boolean ?: true)
        put("maxUses", (payload["maxUses"] as? Number)?.toInt() ?: 0)
    }

    /**
     * Reads go through the "promotions" cache entry, with getPromotionsLambda as the other source.
     */
    suspend fun getPromotions(baseUrl: String, accessToken: String, businessId: String): List<PromotionSummary> =
        cachedRead("promotions", ::getPromotionsLambda) {
            getPromotionsRemote(baseUrl, accessToken, businessId)
        }

    suspend fun createPromotion(baseUrl: String, accessToken: String, businessId: String, payload: Map<String, Any?>): PromotionSummary {
        val clientOpId = newClientOpId()
        // The clientOpId is merged into the serialized body, so the queued offline request and the
        // remote call send the same id.
        val body = JsonObject(promotionBody(payload) + ("clientOpId" to JsonPrimitive(clientOpId)))
        return offlineFallbackOrEnqueue(
            "POST", "/platform/erp/promotions", body.toString(),
            businessId, "Promoción (offline)",
            { localPromotion("local-${System.currentTimeMillis()}", payload) },
        ) { createPromotionRemote(baseUrl, accessToken, businessId, body) }
    }

    suspend fun updatePromotion(baseUrl: String, accessToken: String, businessId: String, promotionId: String, payload: Map<String, Any?>): PromotionSummary {
        // Unlike create, the update body carries no clientOpId; the promotion is identified only
        // by the path.
        val body = promotionBody(payload)
        return offlineFallbackOrEnqueue(
            "PATCH", "/platform/erp/promotions/$promotionId", body.toString(),
            businessId, "Editar promoción (offline)",
            { localPromotion(promotionId, payload) },
        ) { updatePromotionRemote(baseUrl, promotionId, accessToken, businessId, body) }
    }

    /**
     * The offline fallback returns Unit, so callers cannot tell a queued delete from a completed
     * one.
     */
    suspend fun deletePromotion(baseUrl: String, accessToken: String, businessId: String, promotionId: String) {
        offlineFallbackOrEnqueue(
            "DELETE", "/platform/erp/promotions/$promotionId", "",
            businessId, "Eliminar promoción (offline)",
            { },
        ) { deletePromotionRemote(baseUrl, promotionId, accessToken, businessId) }
    }

    // ── Combos ───────────────────────────────────────────────────────────────

    suspend fun getCombos(baseUrl: String, accessToken: String, businessId: String): List<ComboSummary> =
        cachedRead("combos", ::getCombosLambda) {
            getCombosRemote(baseUrl, accessToken, businessId)
        }

}
