package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class ErpApi {
    /**
     * Estado operativo de la tienda en Uber Eats.
     * Backend: GET /integrations/erp/businesses/{businessId}/uber-eats/stores/{storeId}/status
     */
    suspend fun getUberEatsStoreOperationalStatus(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        storeId: String,
    ): UberEatsStoreOperationalStatus {
        val url = normalizeApiBaseUrl(baseUrl) +
            "/integrations/erp/businesses/$businessId/uber-eats/stores/$storeId/status"

        val response: HttpResponse = httpClient.get {
            url(url)
            bearerAuth(accessToken)
        }

        // The body is read before the status check so that error responses can supply the message.
        val body = response.body<String>()
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(body))
        }

        // Malformed JSON throws from the parser itself, not as ApiException.
        val root = apiJson.parseToJsonElement(body) as? JsonObject
            ?: throw ApiException("Respuesta inválida al consultar el estado de Uber Eats.")
        val status = root["status"] as? JsonObject
            ?: throw ApiException("La respuesta no incluye el estado operativo de la tienda.")
        // "store_status" is only consulted when "status" is not a primitive
        val operationalStatus = (status["status"] as? JsonPrimitive ?: status["store_status"] as? JsonPrimitive)
            ?.contentOrNull
            ?: ""
        // An explicit JSON null under "status" still counts as a primitive, so it never falls back
        // to "store_status" and is rejected here as blank.
        if (operationalStatus.isBlank()) {
            throw ApiException("Uber Eats no devolvió el estado operativo de la tienda.")
        }
        // A missing offline reason is not an error; it becomes an empty string.
        return UberEatsStoreOperationalStatus(
            status = operationalStatus,
            offlineReason = (status["offline_reason"] as? JsonPrimitive ?: status["offlineReason"] as? JsonPrimitive)
                ?.contentOrNull
                ?: "",
        )
    }

}
