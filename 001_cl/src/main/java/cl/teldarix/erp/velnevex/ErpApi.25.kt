package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    /**
     * Unlike closeTable, this call has no offline path, so network failures reach the caller.
     */
    suspend fun assignTableOrder(
        baseUrl: String,
        accessToken: String,
        tableId: String,
        orderId: String,
        businessId: String
    ): TableSummary {
        val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/tables/$tableId/assign") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("orderId", orderId)
                    put("businessId", businessId)
                }
            )
        }
        // Only 2xx replies are read as a TableSummary; any other status reads the body as text and
        // throws ApiException with the extracted message.
        if (response.status.value in 200..299) {
            return response.body<TableSummary>()
        }
        throw ApiException(extractErrorMessage(response.body<String>()))
    }

    suspend fun closeTable(
        baseUrl: String,
        accessToken: String,
        tableId: String,
        businessId: String
    ): TableSummary {
        // Built once so the payload passed as text for the queued request and the one sent online
        // are identical.
        val body = buildJsonObject { put("businessId", businessId) }
        return offlineFallbackOrEnqueue(
            "POST",
            "/platform/erp/tables/$tableId/close",
            body.toString(),
            businessId,
            "Cierre de mesa (offline)",
            {
                // Local summary marking the table AVAILABLE, built without any server reply; it
                // carries only the id and status.
                TableSummary(tableId = tableId, status = "AVAILABLE")
            },
            {
                val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/tables/$tableId/close") {
                    bearerAuth(accessToken)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                if (response.status.value in 200..299) {
                    response.body<TableSummary>()
                } else {
                    throw ApiException(extractErrorMessage(response.body<String>()))
                }
            }
        )
    }

}
