package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    /**
     * Actualiza una zona KDS y devuelve la lista de zonas resultante.
     * Lanza [ApiException] si el servidor responde con error; si la respuesta
     * no se puede leer o decodificar, devuelve una lista vacía.
     */
    suspend fun updateKdsZone(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        zoneId: String,
        name: String,
        stationFilter: String,
        isActive: Boolean,
    ): List<KdsZoneConfig> {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response: HttpResponse = httpClient.patch("$apiBaseUrl/platform/erp/kds-zones/$zoneId") {
            bearerAuth(accessToken)
            // The path carries only the zone id, so the business is identified by this header.
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("name", name)
                put("stationFilter", stationFilter)
                put("isActive", isActive)
            })
        }
        // Only 2xx statuses count as success; anything else, including 3xx, throws with the
        // message taken from the response body.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        // Any read or decode failure, including a malformed body, becomes an empty list, so
        // callers cannot tell a failed decode from a server that returned no zones.
        return runCatching {
            apiJson.decodeFromString(ListSerializer(KdsZoneConfig.serializer()), response.body<String>())
        }.getOrDefault(emptyList())
    }
}
