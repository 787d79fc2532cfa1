package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.text.trim

object ErpApi {

    /**
     * Valida el código enviado por correo.
     * @throws ApiException si el servidor responde con un estado distinto de 2xx.
     */
    suspend fun validateResetCode(baseUrl: String, email: String, code: String) {
        val response = getHttpClient().post("${normalizeApiBaseUrl(baseUrl)}/auth/validate-reset-code") {
            contentType(ContentType.Application.Json)
            setBody(mapOf("email" to email.trim(), "code" to code.trim()))
        }
        // Any status outside 200..299 throws; the body is read as text only in that case, and a
        // success body is never read.
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

    /**
     * Verifica el código y establece la nueva contraseña.
     * @throws ApiException si el servidor responde con un estado distinto de 2xx.
     */
    suspend fun resetPasswordWithCode(baseUrl: String, email: String, code: String, newPassword: String) {
        val response = getHttpClient().post("${normalizeApiBaseUrl(baseUrl)}/auth/reset-password") {
            contentType(ContentType.Application.Json)
            // The new password is sent untrimmed, unlike email and code, so leading or trailing
            // spaces stay part of it.
            setBody(mapOf("email" to email.trim(), "code" to code.trim(), "newPassword" to newPassword))
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }
}
