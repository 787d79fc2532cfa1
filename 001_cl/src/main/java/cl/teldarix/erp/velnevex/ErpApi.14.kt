package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
    /**
     * Unlike the other calls, this posts directly with no offline queue. An empty list still sends
     * an empty items array.
     */
    suspend fun adjustInventoryBatch(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        items: List<Map<String, Any?>>
    ) {
        val client = getHttpClient()
        val url = normalizeApiBaseUrl(baseUrl) + "/platform/erp/inventory/adjust-batch"
        val payload = buildJsonObject {
            put("items", buildJsonArray {
                items.forEach { map ->
                    add(buildJsonObject {
                        // Map keys are kept as given; each value goes through toJsonElement.
                        for ((k, v) in map) put(k, toJsonElement(v))
                    })
                }
            })
        }
        val resp = client.post(url) {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // The business id travels in this header, not in the body.
            header("x-teldarix-erp-business-id", businessId)
            setBody(payload)
        }
        // Any status outside 2xx throws, with the message taken from the response body text.
        if (resp.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(resp.body<String>()))
        }
    }

    suspend fun updateCustomerPointsProgram(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        settings: CustomerPointsProgram
    ) {
        // One payload feeds both paths: its string form is what gets enqueued, and the same object
        // goes to the native call.
        val payload = buildJsonObject { put("settings", toJsonElement(settings)) }
        offlineFallbackOrEnqueue(
            method = "PATCH",
            path = "/platform/erp/customer-points/program",
            body = payload.toString(),
            businessId = businessId,
            description = "Programa de puntos (offline)",
            webFallback = { Unit },
            performNative = {
                updateCustomerPointsProgramOperation(
                    baseUrl = baseUrl,
                    accessToken = accessToken,
                    businessId = businessId,
                    payload = payload
                )
            }
        )
    }

    suspend fun adjustCustomerPoints(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        customerId: String,
        pointsDelta: Int
    ) {
        // Client-side operation id sent along with the payload.
        val clientOpId = newClientOpId()
        // The payload, including clientOpId, is built once per call, so the queued body string and
        // the direct request carry the same id.
        val payload = buildJsonObject {
            put("clientOpId", clientOpId)
            put("customerId", customerId)
            put("pointsDelta", pointsDelta)
            put("note", "Ajuste desde ERP")
        }
        offlineFallbackOrEnqueue(
            method = "POST",
            path = "/platform/erp/customer-points/adjust",
            body = payload.toString(),
            businessId = businessId,
            description = "Ajuste de puntos (offline)",
            webFallback = { Unit },
            performNative = {
                adjustCustomerPointsOperation(
                    baseUrl = baseUrl,
                    accessToken = accessToken,
                    businessId = businessId,
                    payload = payload
                )
            }
        )
    }

}
