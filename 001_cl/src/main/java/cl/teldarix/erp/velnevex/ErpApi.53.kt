package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {

    // Posts a new warehouse; on success the response body is decoded into the
    // warehouse list, otherwise the server's error message is thrown.
    suspend fun createWarehouse(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        name: String,
        code: String = "",
        address: String = "",
    ): List<ErpWarehouse> {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.post("$apiBaseUrl/platform/erp/warehouses") {
            bearerAuth(accessToken)
            // The business is named in this header rather than in the JSON body.
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    // code and address are always sent, as empty strings when the caller omits
                    // them, so the server receives all three keys.
                    put("name", name)
                    put("code", code)
                    put("address", address)
                },
            )
        }
        if (response.status.isSuccess()) {
            return decodeWarehouseItems(response.body())
        }
        // Any non-success status ends in ApiException rather than an empty list.
        throw ApiException(extractErrorMessage(response.body()))
    }

}
