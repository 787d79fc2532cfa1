package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.readRawBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ErpIo {
    /**
     * SupervisorJob stops one failing child from cancelling its siblings or this scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val apiClient = ApiClient

    val printerManager = PrinterManager

    /**
     * Binary downloads from the ERP API (receipt PDFs); path hangs off the normalized base URL.
     */
    object ApiClient {
        suspend fun downloadBytes(baseUrl: String, accessToken: String, path: String, businessId: String): ByteArray {
            val response = httpClient.get(normalizeApiBaseUrl(baseUrl) + path) {
                bearerAuth(accessToken)
                header("x-teldarix-erp-business-id", businessId)
            }
            // Any non-2xx status throws ApiException with the message taken from the body text.
            if (response.status.value !in 200..299) {
                throw ApiException(extractErrorMessage(response.body<String>()))
            }
            return response.readRawBytes()
        }
    }
}
