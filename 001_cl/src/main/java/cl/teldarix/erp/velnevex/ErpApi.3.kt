package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

object ErpApi {

    suspend fun login(
        baseUrl: String,
        email: String,
        password: String,
    ): LoginResponse {
        val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/auth/login") {
            contentType(ContentType.Application.Json)
            // Only the email is trimmed. The password is sent exactly as typed, so leading or
            // trailing spaces stay part of it.
            setBody(mapOf("email" to email.trim(), "password" to password))
        }

        // Any status outside 200..299 throws, using a message taken from the response body.
        return when (response.status.value) {
            in 200..299 -> {
                val responseText = response.body<String>()
                // A reply that can't be parsed becomes an ApiException, the same type thrown for
                // error statuses.
                runCatching { apiJson.decodeFromString(LoginResponse.serializer(), responseText) }
                    .getOrElse {
                        throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.")
                    }
            }
            else -> throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

}
