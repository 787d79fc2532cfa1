package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ErpApi {
    // Loads the device sessions for a business from the ERP endpoint and maps them to
    // DeviceSessionInfo values, returning an empty list on a failed status or a failed read.
    suspend fun getDeviceSessions(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): List<DeviceSessionInfo> {
        val resolvedBase = normalizeApiBaseUrl(baseUrl)
        val response = getHttpClient().get("$resolvedBase/platform/erp/device-sessions") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }

        if (response.status.value !in 200..299) {
            return emptyList()
        }

        // One malformed element, such as a non-object entry, throws and discards every session,
        // not just that one.
        return runCatching {
            val body = apiJson.parseToJsonElement(response.body<String>()).jsonObject
            // runCatching is inline, so this return leaves getDeviceSessions itself, and a body
            // without "sessions" yields an empty list.
            val sessions = body["sessions"]?.jsonArray ?: return emptyList()
            sessions.map { element ->
                val obj = element.jsonObject
                // Absent or null fields become empty strings or "UNKNOWN". isOnline is true only
                // for the exact text "true", so "TRUE" or "1" read as false.
                DeviceSessionInfo(
                    id = obj["_id"]?.jsonPrimitive?.contentOrNull ?: "",
                    deviceId = obj["deviceId"]?.jsonPrimitive?.contentOrNull ?: "",
                    deviceName = obj["deviceName"]?.jsonPrimitive?.contentOrNull ?: "",
                    displayName = obj["displayName"]?.jsonPrimitive?.contentOrNull ?: "",
                    deviceType = obj["deviceType"]?.jsonPrimitive?.contentOrNull ?: "UNKNOWN",
                    platform = obj["platform"]?.jsonPrimitive?.contentOrNull ?: "",
                    isOnline = obj["isOnline"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
                    lastSeenAt = obj["lastSeenAt"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            }
        }.getOrDefault(emptyList())
    }
}
