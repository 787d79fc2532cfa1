/*
 * Posts a JSON combo to the ERP combos endpoint and returns the decoded ComboSummary, throwing
 * ApiException on failure.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

internal suspend fun createComboRequest(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
): ComboSummary {
    val response = httpClient.post(
        urlString = normalizeApiBaseUrl(baseUrl) + "/platform/erp/combos",
    ) {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    // Any status outside 200..299 throws, using the message extractErrorMessage takes from the raw
    // body.
    if (response.status.value !in 200..299) {
        val raw = response.body<String>()
        throw ApiException(extractErrorMessage(raw))
    }

    val raw = response.body<String>()
    // A 2xx reply that fails to decode also becomes ApiException, with the parser's message or the
    // Spanish fallback when it has none.
    return runCatching {
        apiJson.decodeFromString(ComboSummary.serializer(), raw)
    }.getOrElse {
        throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.")
    }
}
