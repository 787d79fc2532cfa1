/*
 * Sends a JSON reservation body to the ERP reservations endpoint with a bearer token and
 * business-id header, and decodes the reply into ErpReservationInfo. Any non-2xx status yields
 * null instead of an exception.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

/**
 * Crea una reserva.
 */
public suspend fun createReservation(
  baseUrl: String,
  accessToken: String,
  businessId: String,
  body: JsonObject,
): ErpReservationInfo? {
  val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
  val client = getHttpClient()
  val url = "$apiBaseUrl/platform/erp/reservations"
  val response = client.post(url) {
    bearerAuth(accessToken)
    header("x-teldarix-erp-business-id", businessId)
    contentType(ContentType.Application.Json)
    setBody(body)
  }
  if (response.status.value !in 200..299) {
    return null
  }
  return try {
    // The body is read as text and decoded with apiJson, so a 2xx reply that doesn't fit
    // ErpReservationInfo also returns null.
    apiJson.decodeFromString<ErpReservationInfo>(response.body<String>())
  } catch (_: Throwable) {
    null
  }
}
