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
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object ErpApi {
    /**
     * Returns the registered session id, or null when the server rejects the request or the reply
     * holds no readable id.
     */
    suspend fun registerDeviceSession(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        deviceId: String,
        deviceName: String = "",
        displayName: String = "",
        deviceType: String = "TABLET",
        platform: String = "Android",
        appVersion: String = "1.0",
    ): String? {
        val cleanBaseUrl = normalizeApiBaseUrl(baseUrl)
        val client = httpClient
        val response = client.post("$cleanBaseUrl/platform/erp/device-sessions/register") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("deviceId", deviceId)
                // Blank optional fields are left out of the body rather than sent empty.
                // deviceType is always sent, even when blank.
                if (deviceName.isNotBlank()) {
                    put("deviceName", deviceName)
                }
                if (displayName.isNotBlank()) {
                    put("displayName", displayName)
                }
                put("deviceType", deviceType)
                if (platform.isNotBlank()) {
                    put("platform", platform)
                }
                if (appVersion.isNotBlank()) {
                    put("appVersion", appVersion)
                }
            })
        }
        // A non-2xx status yields null without reading the body.
        if (!response.status.isSuccess()) {
            return null
        }
        return try {
            // Malformed JSON, a non-object root or a non-object "session" throws here and ends as
            // null in the catch below.
            val root = apiJson.parseToJsonElement(response.body<String>()).jsonObject
            // The session id may come as "_id" or, failing that, as "sessionId".
            root["session"]
                ?.jsonObject
                ?.get("_id")
                ?.jsonPrimitive
                ?.contentOrNull
                ?: root["session"]
                    ?.jsonObject
                    ?.get("sessionId")
                    ?.jsonPrimitive
                    ?.contentOrNull
        } catch (_: Throwable) {
            null
        }
    }

}
