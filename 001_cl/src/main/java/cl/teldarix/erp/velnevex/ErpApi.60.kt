package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    suspend fun updatePaymentTerminals(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        terminals: List<ErpPaymentTerminal>,
    ): List<ErpPaymentTerminal> {
        val url = normalizeApiBaseUrl(baseUrl)
        // Every terminal is sent with all its fields. The business id goes both here and in the
        // header.
        val payload = buildJsonObject {
            put("linkedBusinessId", businessId)
            put(
                "terminals",
                JsonArray(
                    terminals.map { terminal ->
                        buildJsonObject {
                            put("id", terminal.id)
                            put("provider", terminal.provider)
                            put("label", terminal.label)
                            put("enabled", terminal.enabled)
                            put("priority", terminal.priority)
                            put("status", terminal.status)
                            put("lastLinkedAt", terminal.lastLinkedAt)
                            put("lastError", terminal.lastError)
                            put("config", terminal.config)
                        }
                    },
                ),
            )
        }
        val response = httpClient.patch("$url/platform/erp/payment-terminals") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        // The body is read as text before the status check so that an error response can still
        // supply its message.
        val raw = response.body<String>()
        if (response.status.value !in 200..299) throw ApiException(extractErrorMessage(raw))
        // A body that fails to parse surfaces as ApiException, with a fallback message when the
        // parser gives none, so callers only handle one exception type.
        val envelope = runCatching { apiJson.decodeFromString<ErpPaymentTerminalsEnvelope>(raw) }
            .getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }
        // Returns the server's list, not the input.
        return envelope.terminals
    }
}
