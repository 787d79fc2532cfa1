package cl.teldarix.erp.velnevex

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {

    suspend fun heartbeatDeviceSession(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        sessionId: String,
        outboxPending: Int = 0,
        outboxOldestAt: Long = 0,
        offlineSince: Long = 0,
        outboxDroppedCount: Int = 0,
        outboxDropped: List<DroppedOpInfo> = emptyList(),
    ) {
        val normalized = normalizeApiBaseUrl(baseUrl)
        // Every failure is caught, so this function never throws and callers cannot tell whether
        // the heartbeat arrived.
        try {
            val response = httpClient.post("$normalized/platform/erp/device-sessions/heartbeat") {
                bearerAuth(accessToken)
                header("x-teldarix-erp-business-id", businessId)
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("sessionId", sessionId)
                    // outboxPending is always sent, even when zero.
                    put("outboxPending", outboxPending)
                    // Each optional field is sent only when positive or non-empty, so the zero and
                    // empty defaults leave the key out rather than sending 0.
                    if (outboxOldestAt > 0) put("outboxOldestAt", outboxOldestAt)
                    if (offlineSince > 0) put("offlineSince", offlineSince)
                    if (outboxDroppedCount > 0) put("outboxDroppedCount", outboxDroppedCount)
                    if (outboxDropped.isNotEmpty()) put("outboxDropped", buildJsonArray {
                        outboxDropped.forEach { d ->
                            add(buildJsonObject {
                                put("type", d.type)
                                put("label", d.label)
                                put("at", d.at)
                                put("error", d.error)
                            })
                        }
                    })
                })
            }
            // The server's Date header is used to estimate the local clock offset.
            val serverDate = response.headers[HttpHeaders.Date]
            if (serverDate != null) {
                try {
                    // The Date header uses RFC 1123 format with whole-second precision, so the
                    // captured server time can be up to a second behind.
                    val serverMs = ZonedDateTime.parse(
                        serverDate, DateTimeFormatter.RFC_1123_DATE_TIME,
                    ).toInstant().toEpochMilli()
                    ClockSync.capture(serverMs)
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }
}
