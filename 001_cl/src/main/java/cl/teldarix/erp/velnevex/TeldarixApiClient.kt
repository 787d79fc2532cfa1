package cl.teldarix.erp.velnevex

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** POST de un cuerpo JSON ya serializado a una ruta del API; un estado no 2xx lanza [ApiException]. */
object TeldarixApiClient {
    suspend fun post(baseUrl: String, path: String, bearerToken: String, body: String): String {
        val response = httpClient.post(normalizeApiBaseUrl(baseUrl) + path) {
            bearerAuth(bearerToken)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw ApiException(extractErrorMessage(text))
        return text
    }
}
