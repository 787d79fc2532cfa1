package cl.teldarix.erp.velnevex

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header

@StabilityInferred(parameters = 1)
object ErpApi {

    suspend fun removeDeviceSession(baseUrl: String, accessToken: String, businessId: String, sessionId: String) {
        // Normalization runs outside runCatching, so anything it throws still reaches the caller.
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        // Best effort: request failures are ignored.
        runCatching {
            val client = httpClient
            client.delete("$apiBaseUrl/platform/erp/device-sessions/$sessionId") {
                bearerAuth(accessToken)
                // Each request carries both the bearer token and the business-id header.
                header("x-teldarix-erp-business-id", businessId)
            }
        }
    }

    suspend fun getPaymentTerminals(baseUrl: String, accessToken: String, businessId: String): List<ErpPaymentTerminal> =
        cachedRead("payment-terminals", ::parsePaymentTerminals) {
            val client = httpClient
            val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
            client.get("$apiBaseUrl/platform/erp-pos/payment-terminals") {
                bearerAuth(accessToken)
                header("x-teldarix-erp-business-id", businessId)
            }
        }
}
