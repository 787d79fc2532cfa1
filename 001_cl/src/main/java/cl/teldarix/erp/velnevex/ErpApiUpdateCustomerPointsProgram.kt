/*
 * Sends a JSON PATCH that updates a business's customer points program and returns nothing on
 * success, raising ApiException with the extracted error message for any non-2xx status.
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

suspend fun updateCustomerPointsProgramOperation(
  baseUrl: String,
  accessToken: String,
  businessId: String,
  payload: JsonObject,
) {
  val client = getHttpClient()
  val response = client.patch("${normalizeApiBaseUrl(baseUrl)}/platform/erp/customer-points/program") {
    bearerAuth(accessToken)
    header("x-teldarix-erp-business-id", businessId)
    contentType(ContentType.Application.Json)
    setBody(payload)
  }
  // The body is read only on failure, since a successful reply carries nothing this function
  // returns.
  if (response.status.value !in 200..299) {
    throw ApiException(extractErrorMessage(response.body<String>()))
  }
}
