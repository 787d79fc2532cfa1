/*
 * Sends a JSON PATCH for one promotion, authenticated by a bearer token and a business-id header,
 * and returns the updated PromotionSummary parsed from the reply. A non-2xx status or an
 * unparseable body both surface as ApiException.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

internal suspend fun patchPromotion(baseUrl: String, promotionId: String, accessToken: String, businessId: String, body: JsonObject): PromotionSummary {
    val url = "${normalizeApiBaseUrl(baseUrl)}/platform/erp/promotions/$promotionId"

    val status = httpClient.patch(url) {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    return if (status.status.value in 200..299) {
        val text = status.body<String>()
        try {
            apiJson.decodeFromString<PromotionSummary>(text)
        } catch (error: Throwable) {
            // Decode errors are rethrown as ApiException so callers catch a single exception type;
            // the Spanish fallback text is used only when the cause has no message.
            throw ApiException(error.message ?: "No pudimos leer la respuesta del servidor.")
        }
    } else {
        val text = status.body<String>()
        throw ApiException(extractErrorMessage(text))
    }
}
