/*
 * Sends a JSON PATCH for one combo to the ERP platform API, authorized by the bearer token and
 * scoped to a business by header, and returns the updated combo decoded from the reply.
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

suspend fun updateComboRemote(
  baseUrl: String,
  comboId: String,
  accessToken: String,
  businessId: String,
  body: JsonObject,
): ComboSummary {
  val client = getHttpClient()
  val response = client.patch("${normalizeApiBaseUrl(baseUrl)}/platform/erp/combos/$comboId") {
    bearerAuth(accessToken)
    header("x-teldarix-erp-business-id", businessId)
    contentType(ContentType.Application.Json)
    setBody(body)
  }
  // The reply is read once as text so that the same string can feed both error extraction and
  // decoding.
  val text = response.body<String>()
  if (response.status.value !in 200..299) {
    throw ApiException(extractErrorMessage(text))
  }
  return try {
    apiJson.decodeFromString(ComboSummary.serializer(), text)
  } catch (exception: Throwable) {
    throw ApiException(exception.message ?: "No pudimos leer la respuesta del servidor.")
  }
}
