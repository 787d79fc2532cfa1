package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    /**
     * Returns the zone list decoded from the success response, not a single created zone.
     */
    suspend fun createKdsZone(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        name: String,
        stationFilter: String,
    ): List<KdsZoneConfig> {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = getHttpClient().post("$normalizedBaseUrl/platform/erp/kds-zones") {
            bearerAuth(accessToken)
            // The business id goes in a header, not the JSON body.
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("name", name)
                    put("stationFilter", stationFilter)
                },
            )
        }
        // Any status outside 200..299 throws ApiException with the message pulled from the raw
        // body, so a failed request never returns a list.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        // A body that cannot be read or decoded yields an empty list
        return runCatching {
            apiJson.decodeFromString<List<KdsZoneConfig>>(response.body<String>())
        }.getOrDefault(emptyList())
    }

}
