package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    // Creates a table through the ERP platform API and returns its summary;
    // a non-2xx reply is turned into an ApiException with the server's message.
    suspend fun createTable(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        siteId: String?,
        tableName: String,
        capacity: Int,
        shape: String,
        floorX: Float,
        floorY: Float,
        width: Int?,
        height: Int?,
        chairs: TableChairLayout?,
        zone: String
    ): TableSummary {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response: HttpResponse = httpClient.post("$normalizedBaseUrl/platform/erp/tables") {
            bearerAuth(accessToken)
            // A blank businessId sends neither this header nor linkedBusinessId in the body; both
            // use the same check so they stay in step.
            if (businessId.isNotBlank()) header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    if (businessId.isNotBlank()) put("linkedBusinessId", businessId)
                    // Null optional fields are left out of the JSON rather than sent as null.
                    siteId?.let { put("linkedSiteId", it) }
                    put("name", tableName)
                    put("capacity", capacity)
                    put("shape", shape)
                    put("floorX", floorX)
                    put("floorY", floorY)
                    width?.let { put("width", it) }
                    height?.let { put("height", it) }
                    // Chair counts go as a nested object with one entry per side.
                    chairs?.let {
                        put(
                            "chairs",
                            buildJsonObject {
                                put("top", it.top)
                                put("bottom", it.bottom)
                                put("left", it.left)
                                put("right", it.right)
                            }
                        )
                    }
                    put("zone", zone)
                }
            )
        }
        // The reply is read as plain text before decoding, so an error body never reaches the
        // TableSummary deserializer; only 2xx replies are decoded as a table.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        return response.body<TableSummary>()
    }
}
