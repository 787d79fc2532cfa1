package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {

    /**
     * Unlike creation, deletion is never queued offline; any non-2xx status throws ApiException to
     * the caller.
     */
    suspend fun deleteFinanceEntry(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        entryId: String,
    ) {
        val url = normalizeApiBaseUrl(baseUrl) + "/platform/erp/finance/entries/$entryId"
        val response = httpClient.delete(url) {
            bearerAuth(accessToken)
            // A blank businessId sends no header rather than an empty one.
            businessId.takeIf { it.isNotBlank() }?.let {
                header("x-teldarix-erp-business-id", it)
            }
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

    // Sube un movimiento de caja al backend propio (/platform/erp/finance/entries).
    // occurredOn: "YYYY-MM-DD" forzado desde el cliente (ClockSync). Si no se puede enviar,
    // encola la acción y devuelve un optimista (id local "local-...").
    suspend fun createFinanceEntry(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        category: String,
        amountCents: Long,
        type: String,
        title: String = "",
        note: String = "",
        status: String = "REGISTERED",
        isPurchase: Boolean = false,
        paymentMethod: String = ""
    ): FinanceEntrySummary {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val occurredOn = ClockSync.todayIso() // YYYY-MM-DD
        // A blank title falls back to the category name.
        val resolvedTitle = title.ifBlank { category }
        // Generated once and reused in the request body and the optimistic id
        // "local-<clientOpId>", so a queued replay carries the same operation id as the local row.
        val clientOpId = newClientOpId()

        val body = buildJsonObject {
            put("clientOpId", clientOpId)
            put("category", category)
            put("amountCents", amountCents)
            put("type", type)
            put("status", status)
            put("isPurchase", isPurchase)
            put("paymentMethod", paymentMethod)
            put("title", resolvedTitle)
            // Sends the local calendar day from ClockSync as midnight UTC, so the server receives
            // the client's day rather than deriving one from its own clock.
            put("occurredOn", "${occurredOn}T00:00:00.000Z")
            put("note", note)
            put("businessId", businessId)
        }

        return offlineFallbackOrEnqueue(
            method = "POST",
            path = "/platform/erp/finance/entries",
            bodyJson = body.toString(),
            businessId = businessId,
            optimisticLabel = "Movimiento de caja (offline)",
            optimisticValue = {
                FinanceEntrySummary(
                    id = "local-$clientOpId",
                    category = category,
                    note = note,
                    amountCents = amountCents,
                    type = type,
                    status = status,
                    isPurchase = isPurchase,
                    paymentMethod = paymentMethod,
                )
            },
        ) {
            val response = httpClient.post("$apiBaseUrl/platform/erp/finance/entries") {
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                // Same JSON string as the queued bodyJson, so a direct send and a later replay
                // post identical payloads.
                setBody(body.toString())
            }
            if (response.status.value !in 200..299) {
                throw ApiException(extractErrorMessage(response.body<String>()))
            }
            response.body<FinanceEntrySummary>()
        }
    }

}
