package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString

// Sticker profile requests of the ErpApi object: each one builds an HTTP request,
// sends it and decodes or reports the reply.
object ErpApi {

    suspend fun saveStickerProfile(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        profile: StickerProfileData,
    ): StickerProfileData {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = getHttpClient().post("$apiBaseUrl/platform/erp/sticker-profiles") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            header("x-teldarix-erp-business-id", businessId)
            setBody(profile)
        }
        // The body is read once as text so the same string can feed both the error message and the
        // profile decoding.
        val raw = response.body<String>()
        // Any status outside 2xx carries an error payload instead of a profile.
        if (response.status.value !in 200..299) throw ApiException(raw.extractErrorMessage())
        // A reply that does not decode as a profile is also reported as ApiException, with a fixed
        // message when the decoding error carries none.
        return runCatching { apiJson.decodeFromString<StickerProfileData>(raw) }
            .getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }
    }

    suspend fun deleteStickerProfile(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        profileId: String,
    ) {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        getHttpClient().delete("$apiBaseUrl/platform/erp/sticker-profiles/$profileId") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }
    }
}
