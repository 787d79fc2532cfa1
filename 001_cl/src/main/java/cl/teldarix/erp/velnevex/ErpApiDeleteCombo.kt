/*
 * Deletes one combo by id through the ERP API, authenticated by bearer token and business-id
 * header.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header

public suspend fun deleteComboRemote(baseUrl: String, comboId: String, accessToken: String, businessId: String): Unit {
  val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
  val client = getHttpClient()
  val url = "$apiBaseUrl/platform/erp/combos/$comboId"
  val response = client.delete(url) {
    bearerAuth(accessToken)
    header("x-teldarix-erp-business-id", businessId)
  }
  // A failed delete throws ApiException with the message extracted from the response body; success
  // returns nothing.
  if (response.status.value !in 200..299) {
    throw ApiException(extractErrorMessage(response.body<String>()))
  }
}
