package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {

    suspend fun discoverMercadoPagoPointTerminals(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        mercadoPagoAccessToken: String,
        storeId: String = "",
        posId: Int? = null,
    ): List<MercadoPagoPointTerminal> {
        val url = normalizeApiBaseUrl(baseUrl) + "/platform/erp/payment-terminals/mercadopago/discover"
        val response = httpClient.post(url) {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("linkedBusinessId", businessId)
                    put("accessToken", mercadoPagoAccessToken)
                    // A blank storeId or null posId is left out of the JSON rather than sent
                    // empty.
                    if (storeId.isNotBlank()) put("storeId", storeId)
                    if (posId != null) put("posId", posId)
                },
            )
        }
        // The body is read as text before the status check so an error response can be passed to
        // extractErrorMessage.
        val body = response.body<String>()
        if (!response.status.isSuccess()) {
            throw ApiException(extractErrorMessage(body))
        }
        // Decode failures become ApiException, so callers handle one exception type for both HTTP
        // and parse errors.
        return runCatching {
            apiJson.decodeFromString<MercadoPagoPointTerminalsEnvelope>(body)
        }.getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }.terminals
    }
}
