package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class ErpApi {

    // Fetches the colaciones of a business; any non-2xx status, missing field or
    // unparseable body yields an empty list.
    suspend fun getColaciones(baseUrl: String, accessToken: String, businessId: String): List<ColacionSummary> {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val res = httpClient.get {
            url("$apiBaseUrl/platform/erp/colaciones")
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }
        if (res.status.value !in 200..299) return emptyList()
        return runCatching {
            // Because runCatching is inline, this return exits getColaciones directly, so a
            // missing "colaciones" field never reaches getOrDefault.
            val body = apiJson.parseToJsonElement(res.body<String>()).jsonObject["colaciones"] ?: return emptyList()
            // The array is turned back into text so the typed decode sees only the list, not the
            // wrapping object.
            apiJson.decodeFromString<List<ColacionSummary>>(body.jsonArray.toString())
        }.getOrDefault(emptyList())
    }

}
