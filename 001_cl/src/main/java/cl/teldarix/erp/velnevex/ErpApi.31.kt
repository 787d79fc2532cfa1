package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ErpApi {
    suspend fun updateMarketplaceOrderStatus(
        baseUrl: String,
        accessToken: String,
        orderId: String,
        status: String,
        reason: String? = null,
        reasonDetail: String? = null,
    ): String {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val body = buildJsonObject {
            put("status", status)
            // Null reason fields are left out of the body entirely rather than sent as JSON null.
            reason?.let { put("reason", it) }
            reasonDetail?.let { put("reasonDetail", it) }
        }
        val response = httpClient.post("$apiBaseUrl/integrations/erp/orders/$orderId/marketplace-status") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val statusCode = response.status.value
        // Any response outside 2xx becomes an ApiException carrying the extracted error message.
        if (statusCode !in 200..299) {
            val errorBody = response.body<String>()
            val message = extractErrorMessage(errorBody)
            throw ApiException(message)
        }

        val responseText = response.body<String>()
        val payload = apiJson.parseToJsonElement(responseText).jsonObject
        // Returns the status reported by the server, or an empty string when that field is absent
        // or JSON null. A body that is not a JSON object throws instead.
        return payload["status"]?.jsonPrimitive?.contentOrNull.orEmpty()
    }
}
