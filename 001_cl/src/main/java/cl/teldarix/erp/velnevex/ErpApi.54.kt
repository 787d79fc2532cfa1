package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    suspend fun updateWarehouse(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        warehouseId: String,
        name: String,
        code: String = "",
        address: String = "",
    ): List<ErpWarehouse> {
        val resp = httpClient.patch("${normalizeApiBaseUrl(baseUrl)}/platform/erp/warehouses/$warehouseId") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            // All three fields are always sent, so an omitted code or address goes out as an empty
            // string rather than being left out.
            setBody(buildJsonObject { put("name", name); put("code", code); put("address", address) })
        }
        // Any non-2xx status throws ApiException with the extracted message; only successful
        // bodies reach decoding.
        if (resp.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(resp.body<String>()))
        }
        return decodeWarehouseItems(resp.body<String>())
    }
}
