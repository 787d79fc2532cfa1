/*
 * Posts a promotion JSON body to the ERP promotions endpoint, turning a non-2xx status or an
 * undecodable reply into an ApiException and otherwise returning the decoded PromotionSummary.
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

suspend fun createPromotionRemote(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject
): PromotionSummary {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)

    val response =
        httpClient.post("$apiBaseUrl/platform/erp/promotions") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    // The body is read as text whatever the status, so one string can feed either
    // extractErrorMessage or the decoder.
    val responseBody = if (response.status.value in 200..299) response.body<String>() else response.body<String>()

    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(responseBody))
    }

    // Decoding failures become ApiException, carrying the error's message or a fixed fallback.
    return runCatching {
        apiJson.decodeFromString(PromotionSummary.serializer(), responseBody)
    }.getOrElse { error ->
        throw ApiException(error.message ?: "No pudimos leer la respuesta del servidor.")
    }
}
