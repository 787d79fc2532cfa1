package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    suspend fun closeWorkday(
        baseUrl: String,
        accessToken: String,
        sessionId: String,
        closingCashCents: Long,
        note: String = "",
        businessId: String? = null,
    ): ErpOverviewResponse {
        val client = httpClient
        val response = client.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/workday/close") {
            bearerAuth(accessToken)
            // The header is sent only when a non-blank business id is given; otherwise the request
            // omits it.
            businessId?.takeIf { it.isNotBlank() }?.let { header("x-teldarix-erp-business-id", it) }
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("sessionId", sessionId)
                    put("closingCashCents", closingCashCents)
                    put("note", note)
                },
            )
        }
        // Any status outside 200..299 throws, with the message taken from the error body; unlike
        // check-in and check-out, closing is never queued offline.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body()))
        }
        return response.body()
    }

    suspend fun checkInEmployee(
        baseUrl: String,
        accessToken: String,
        businessId: String?,
        sessionId: String,
        salespersonId: String,
    ): ErpOverviewResponse? {
        // The id is created once and baked into the body, so the queued copy and the direct call
        // carry the same clientOpId.
        val opId = newClientOpId()
        val body = buildJsonObject {
            put("clientOpId", opId)
            put("sessionId", sessionId)
            put("salespersonId", salespersonId)
        }
        return offlineFallbackOrEnqueue(
            method = "POST",
            path = "/platform/erp/workday/check-in",
            bodyJson = body.toString(),
            businessId = businessId.orEmpty(),
            label = "Marca de entrada (offline)",
            applyLocal = {
                // Reflejo inmediato: marcado como IN aunque todavia no se concilie
                // con el backend.
                LocalAttendanceState.set(salespersonId, "IN")
                null
            },
        ) {
            checkInEmployee(baseUrl, accessToken, businessId, body)
        }
    }

    suspend fun checkOutEmployee(
        baseUrl: String,
        accessToken: String,
        businessId: String?,
        attendanceId: String,
        salespersonId: String = "",
        sessionId: String = "",
    ): ErpOverviewResponse? {
        val opId = newClientOpId()
        val body = buildJsonObject {
            put("clientOpId", opId)
            // Blank identifiers are left out of the body rather than sent as empty strings.
            if (attendanceId.isNotBlank()) put("attendanceId", attendanceId)
            if (salespersonId.isNotBlank()) put("salespersonId", salespersonId)
            if (sessionId.isNotBlank()) put("sessionId", sessionId)
        }
        return offlineFallbackOrEnqueue(
            method = "POST",
            path = "/platform/erp/workday/check-out",
            bodyJson = body.toString(),
            businessId = businessId.orEmpty(),
            label = "Marca de salida (offline)",
            applyLocal = {
                LocalAttendanceState.set(salespersonId, "OUT")
                null
            },
        ) {
            checkOutEmployee(baseUrl, accessToken, businessId, body)
        }
    }

}
