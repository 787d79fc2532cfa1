package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import kotlinx.serialization.builtins.ListSerializer

class ErpApi {
    // Any request or decoding failure yields an empty list.
    suspend fun fetchBusinesses(baseUrl: String, accessToken: String): List<ErpBusiness> {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        return runCatching {
            val response = httpClient.get("$apiBaseUrl/platform/erp/businesses") {
                bearerAuth(accessToken)
            }
            // Non-2xx statuses return an empty list without reading the body.
            if (response.status.value !in 200..299) {
                emptyList()
            } else {
                val raw = response.body<String>()
                // The ApiException thrown here is caught by the outer runCatching, so a decoding
                // failure still ends as an empty list.
                runCatching {
                    apiJson.decodeFromString(ListSerializer(ErpBusiness.serializer()), raw)
                }.getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }
            }
        }.getOrDefault(emptyList())
    }
}
