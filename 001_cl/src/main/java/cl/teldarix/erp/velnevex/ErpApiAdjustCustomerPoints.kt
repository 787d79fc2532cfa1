/*
 * Sends a JSON customer-points adjustment to the ERP platform's adjust endpoint with bearer auth
 * and a business-id header. It returns nothing when the status is 2xx, and otherwise throws
 * ApiException with the message extracted from the response body.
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

internal suspend fun adjustCustomerPointsOperation(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    payload: JsonObject
) {
    val url = "${normalizeApiBaseUrl(baseUrl)}/platform/erp/customer-points/adjust"
    val response = httpClient.post(url) {
        bearerAuth(accessToken)
        // Unlike the inventory bulk upsert, this header is always sent, even when businessId is
        // blank.
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(payload)
    }

    if (response.status.value !in 200..299) {
        val msg = response.body<String>().extractErrorMessage()
        throw ApiException(msg)
    }
}
