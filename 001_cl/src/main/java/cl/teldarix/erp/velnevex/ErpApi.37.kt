package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.builtins.ListSerializer

object ErpApi {

    // Loads the sticker profiles and falls back to the cached copy when the failure is an offline one.
    suspend fun loadStickerProfiles(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): List<StickerProfileData> {
        fun decode(raw: String): List<StickerProfileData> {
            val parsed =
                runCatching {
                    apiJson.decodeFromString(ListSerializer(StickerProfileData.serializer()), raw)
                }
            return parsed.getOrElse { parseError ->
                throw ApiException(parseError.message ?: "No pudimos leer la respuesta del servidor.")
            }
        }

        return try {
            val endpoint = normalizeApiBaseUrl(baseUrl)
            val client = httpClient
            val response: HttpResponse =
                client.get("$endpoint/platform/erp/sticker-profiles") {
                    bearerAuth(accessToken)
                    header("x-teldarix-erp-business-id", businessId)
                }
            // Non-2xx statuses return an empty list and leave the cache untouched.
            when (response.status.value) {
                in 200..299 -> {
                    val rawText = response.body<String>()
                    // The raw body is cached before it is parsed, so a body that fails to decode
                    // still replaces the cached copy.
                    ReadCache.save("sticker-profiles", rawText)
                    decode(rawText)
                }
                else -> emptyList()
            }
        } catch (throwable: Throwable) {
            // Only offline failures reach the cache; any other error, including a decode error on
            // a fresh response, propagates to the caller.
            if (!throwable.isOfflineFailure()) {
                throw throwable
            }
            val cachedRaw = ReadCache.load("sticker-profiles") ?: return emptyList()
            // An unreadable cached copy yields an empty list rather than an error.
            runCatching { decode(cachedRaw) }.getOrDefault(emptyList())
        }
    }

}
