package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString

object ErpApi {
    suspend fun refreshLogin(baseUrl: String, accessToken: String, email: String): LoginResponse {
        val response: HttpResponse = getHttpClient().get(normalizeApiBaseUrl(baseUrl) + "/auth/refresh") {
            bearerAuth(accessToken)
        }
        // Read as text before checking status, so one body serves both error-message extraction
        // and decoding.
        val body = response.body<String>()
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(body))
        }

        return try {
            apiJson.decodeFromString<LoginResponse>(body)
        } catch (error: Throwable) {
            // Any decoding failure surfaces as ApiException, falling back to a generic message
            // when none is given.
            throw ApiException(error.message ?: "No pudimos leer la respuesta del servidor.")
        }
    }

    suspend fun requestPasswordReset(baseUrl: String, email: String) {
        val response: HttpResponse = getHttpClient().post(normalizeApiBaseUrl(baseUrl) + "/auth/forgot-password") {
            contentType(ContentType.Application.Json)
            setBody(mapOf("email" to email.trim()))
        }

        // On success the response body is never read; only failures parse it.
        if (response.status.value !in 200..299) {
            val body = response.body<String>()
            throw ApiException(extractErrorMessage(body))
        }
    }

}
