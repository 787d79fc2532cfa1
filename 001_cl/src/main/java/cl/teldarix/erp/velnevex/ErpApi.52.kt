package cl.teldarix.erp.velnevex

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url

@StabilityInferred(parameters = 1)
object ErpApi {

    // Falls back to the last cached warehouse list when the request fails for lack of connectivity.
    suspend fun getWarehouses(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): List<ErpWarehouse> = try {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = getHttpClient().get {
            url("$normalizedBaseUrl/platform/erp/warehouses")
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }
        // A non-2xx status returns an empty list and leaves the cache untouched; only offline
        // exceptions fall back to it.
        if (response.status.value !in 200..299) {
            emptyList()
        } else {
            val raw = response.body<String>()
            // Cached before decoding, so a body that fails to decode still replaces the previous
            // copy.
            ReadCache.save("warehouses", raw)
            decodeWarehouseItems(raw)
        }
    } catch (throwable: Throwable) {
        if (throwable.isOfflineFailure()) {
            // A cached copy that fails to decode yields an empty list.
            ReadCache.load("warehouses")
                ?.let { runCatching { decodeWarehouseItems(it) }.getOrDefault(emptyList()) }
                ?: emptyList()
        } else throw throwable
    }

}
