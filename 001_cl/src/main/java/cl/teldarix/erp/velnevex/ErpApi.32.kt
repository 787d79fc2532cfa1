package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class ErpApi {

    // Loads the Uber Eats stores linked to a business from its ERP integrations.
    suspend fun getUberEatsConnectedStores(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): List<UberEatsConnectedStore> {
        val response = httpClient.get("${normalizeApiBaseUrl(baseUrl)}/integrations/erp/businesses/${businessId}") {
            bearerAuth(accessToken)
        }
        // The body is read as text before the status check so that error responses can still
        // supply the message.
        val body = response.body<String>()
        if (!response.status.isSuccess()) throw ApiException(body.extractErrorMessage())
        // Malformed JSON throws from the parser itself, not as ApiException.
        val root = apiJson.parseToJsonElement(body) as? JsonObject
            ?: throw ApiException("Respuesta inválida al cargar las tiendas de Uber Eats.")
        val integrations = root["integrations"] as? JsonObject
            ?: throw ApiException("La respuesta no incluye las integraciones del negocio.")
        val uber = integrations["uber_eats"] as? JsonObject
            ?: throw ApiException("La respuesta no incluye la integración Uber Eats.")
        // A missing or non-array "stores" throws, but an empty array returns an empty list. Any
        // bad entry fails the whole call rather than being skipped.
        return (uber["stores"] as? JsonArray)?.map { item ->
            val store = item as? JsonObject
                ?: throw ApiException("La respuesta contiene una tienda Uber Eats inválida.")
            // A missing, null or blank storeId is rejected. Name and status fall back to empty
            // strings.
            val storeId = (store["storeId"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            if (storeId.isBlank()) {
                throw ApiException("La respuesta contiene una tienda Uber Eats sin identificador.")
            }
            UberEatsConnectedStore(
                storeId = storeId,
                name = (store["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                status = (store["status"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            )
        }
            ?: throw ApiException("La respuesta no incluye las tiendas Uber Eats.")
    }

}
