package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object ErpApi {
    private fun sessionAuthHeaders(businessId: String? = null): Map<String, String> {
        // An explicit businessId is trimmed and used only if non-blank. Otherwise the session's
        // businessId is used. If neither exists, no tenant header is sent at all.
        val tenantId = businessId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: AuthRepository.session.value?.businessId?.takeIf { it.isNotEmpty() }
        return if (tenantId != null) mapOf(ERP_TENANT_HEADER to tenantId) else emptyMap()
    }

    /**
     * A response whose products field is null decodes to an empty list rather than failing.
     */
    private fun decodeProducts(raw: String): List<PreparedProductSummary> =
        ErpJson.decodeFromString<ErpProductsResponse>(raw).products ?: emptyList()

    suspend fun updateUberEatsStoreOperationalStatus(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        storeId: String,
        requestedStatus: UberEatsRequestedStoreStatus,
    ) {
        val url = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.post("$url/integrations/erp/businesses/$businessId/uber-eats/stores/$storeId/status") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("status", requestedStatus.name)
                if (requestedStatus == UberEatsRequestedStoreStatus.OFFLINE) {
                    // An OFFLINE pause expires 3600 seconds after now. It is sent as an ISO-8601
                    // UTC instant, for example "2030-01-01T13:00:00Z" when now is 12:00Z.
                    put("is_offline_until", Instant.now().plusSeconds(60 * 60).toString())
                    put("reason", "Pausado temporalmente desde Teldarix ERP")
                }
            })
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body()))
        }
    }

    suspend fun fetchOrders(
        baseUrl: String,
        accessToken: String,
        businessId: String? = null,
        limit: Int? = null,
    ): ErpOrdersResponse? {
        // The fetch yields the raw body text. Decoding is passed to cachedRead separately from the
        // fetch.
        val doFetch = suspend {
            val url = normalizeApiBaseUrl(baseUrl)
            // The limit query parameter is appended only when limit is non-null. Without it, no
            // parameter is sent.
            val response = httpClient.get("$url/platform/erp/kds-orders${if (limit != null) "?limit=$limit" else ""}") {
                bearerAuth(accessToken)
                sessionAuthHeaders(businessId).forEach { (key, value) -> header(key, value) }
            }
            if (response.status.value !in 200..299) {
                // The error body is read as text first. If no message can be extracted, a generic
                // message with the HTTP status code is used instead.
                val raw = response.body<String>()
                throw ApiException(extractErrorMessage(raw) ?: "No se pudieron obtener pedidos ERP (${response.status.value})")
            }
            response.body<String>()
        }

        return cachedRead("kds-orders", { raw -> ErpJson.decodeFromString<ErpOrdersResponse>(raw) }, doFetch)
    }

    suspend fun getProducts(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): List<PreparedProductSummary>? {
        val doFetch = suspend {
            val url = normalizeApiBaseUrl(baseUrl)
            val response = httpClient.get("$url/platform/erp/products") {
                bearerAuth(accessToken)
                sessionAuthHeaders(businessId).forEach { (key, value) -> header(key, value) }
            }
            if (response.status.value !in 200..299) {
                val raw = response.body<String>()
                throw ApiException(extractErrorMessage(raw) ?: "No se pudieron obtener productos ERP (${response.status.value})")
            }
            response.body<String>()
        }

        return cachedRead("products", { raw -> decodeProducts(raw) }, doFetch)
    }

    suspend fun createProduct(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        name: String,
        category: String,
        salePriceCents: Long,
        saleUnit: String,
        yieldAmount: Int,
        prepTimeMinutes: Int,
        description: String,
        status: String,
        tags: List<String>,
        ingredients: List<Map<String, Any>>,
        extras: List<Map<String, Any>>,
    ): List<PreparedProductSummary>? {
        // The id is generated once, before the offline decision. The queued body and the immediate
        // request therefore carry the same clientOpId.
        val clientOpId = newClientOpId()
        val body = buildJsonObject {
            put("clientOpId", clientOpId)
            put("name", name)
            put("category", category)
            put("salePriceCents", salePriceCents)
            put("saleUnit", saleUnit)
            put("yieldAmount", yieldAmount)
            put("prepTimeMinutes", prepTimeMinutes)
            put("description", description)
            put("status", status)
            putJsonArray("tags") { tags.forEach { add(it) } }
            putJsonArray("ingredients") {
                // Values are flattened to JSON primitives. Every Number becomes a double, so an
                // Int 3 is sent as 3.0. Any type other than String, Number or Boolean is sent as
                // its toString() text.
                ingredients.forEach { ing ->
                    add(buildJsonObject { ing.forEach { (k, v) -> when (v) {
                        is String -> put(k, v)
                        is Number -> put(k, v.toDouble())
                        is Boolean -> put(k, v)
                        else -> put(k, v.toString())
                    }}})
                }
            }
            putJsonArray("extras") {
                extras.forEach { ext ->
                    add(buildJsonObject { ext.forEach { (k, v) -> when (v) {
                        is String -> put(k, v)
                        is Number -> put(k, v.toDouble())
                        is Boolean -> put(k, v)
                        else -> put(k, v.toString())
                    }}})
                }
            }
        }

        // Sin conexion la operacion se encola y se devuelve una lista vacia.
        return offlineFallbackOrEnqueue(
            "POST",
            "/platform/erp/products",
            body.toString(),
            businessId,
            "Producto preparado (offline)",
            { emptyList() },
        ) {
            // This block runs only on the online path. Offline, the same body is enqueued and an
            // empty list is returned.
            val url = normalizeApiBaseUrl(baseUrl)
            val resp = httpClient.post("$url/platform/erp/products") {
                bearerAuth(accessToken)
                sessionAuthHeaders(businessId).forEach { (k, v) -> header(k, v) }
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            if (resp.status.value !in 200..299) {
                throw ApiException(extractErrorMessage(resp.body()) ?: "Error al crear producto")
            }
            decodeProducts(resp.body<String>())
        }
    }

}
