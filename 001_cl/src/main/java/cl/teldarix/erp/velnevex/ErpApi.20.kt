package cl.teldarix.erp.velnevex

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@StabilityInferred(parameters = 1)
object ErpApi {
    suspend fun updateFinanceEntry(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        entryId: String,
        title: String? = null,
        category: String? = null,
        amountCents: Long? = null,
        status: String? = null,
        paymentMethod: String? = null,
        note: String? = null,
        occurredOnIso: String? = null
    ) {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        // Null arguments are left out of the JSON body rather than sent as null, so only the
        // fields passed are in the PATCH.
        val body = buildJsonObject {
            title?.let { put("title", it) }
            category?.let { put("category", it) }
            amountCents?.let { put("amountCents", it) }
            status?.let { put("status", it) }
            paymentMethod?.let { put("paymentMethod", it) }
            note?.let { put("note", it) }
            // Sent under the key "occurredOn".
            occurredOnIso?.let { put("occurredOn", it) }
        }
        val client = httpClient
        val response = client.patch("$apiBaseUrl/platform/erp/finance/entries/$entryId") {
            bearerAuth(accessToken)
            // A blank businessId sends no business header at all.
            if (businessId.isNotBlank()) {
                header("x-teldarix-erp-business-id", businessId)
            }
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // Any status outside 200..299 reads the body as text and throws ApiException with the
        // extracted message; success returns nothing.
        if (response.status.value !in 200..299) {
            val raw = response.body<String>()
            throw ApiException(extractErrorMessage(raw))
        }
    }

}
