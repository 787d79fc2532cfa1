package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header

class ErpApi {
    // Sends a DELETE request for one warehouse and decodes the warehouse list
    // from a successful response; any other status becomes an ApiException.
    suspend fun deleteWarehouse(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        warehouseId: String,
    ): List<ErpWarehouse> {
        val response = httpClient.delete("${normalizeApiBaseUrl(baseUrl)}/platform/erp/warehouses/$warehouseId") {
            bearerAuth(accessToken)
            // The business id travels in this header, not the path.
            header("x-teldarix-erp-business-id", businessId)
        }
        // Any status outside 200..299, including redirects, is treated as failure, so the body is
        // read as an error message rather than a warehouse list.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body()))
        }
        return decodeWarehouseItems(response.body())
    }
}
