package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import kotlinx.serialization.decodeFromString

object ErpApi {
    suspend fun getKdsZones(baseUrl: String, accessToken: String, businessId: String): List<KdsZoneConfig> = try {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.prepareGet {
            url("$apiBaseUrl/platform/erp/kds-zones"); bearerAuth(accessToken); header("x-teldarix-erp-business-id", businessId)
        }.execute()
        // Non-2xx statuses return an empty list and leave the cache untouched.
        if (response.status.value !in 200..299) emptyList() else {
            val raw = response.body<String>()
            // The raw body is cached before decoding, so an unparseable body still replaces the
            // cached copy.
            ReadCache.save("kds-zones", raw)
            runCatching { apiJson.decodeFromString<List<KdsZoneConfig>>(raw) }.getOrDefault(emptyList())
        }
    } catch (error: Throwable) {
        // When offline, fall back to the last cached response
        if (isOfflineFailure(error)) {
            // A missing or unparseable cache gives an empty list.
            ReadCache.load("kds-zones")
                ?.let { cached -> runCatching { apiJson.decodeFromString<List<KdsZoneConfig>>(cached) }.getOrDefault(emptyList()) }
                ?: emptyList()
        } else throw error
    }
}
