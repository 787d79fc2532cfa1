package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable

class ErpApi {
    suspend fun fetchAppUpdateInfo(baseUrl: String): AppUpdateInfo? {
        val normalized = normalizeApiBaseUrl(baseUrl)
        val platform = otaPlatformId()
        val arch = otaArchId()
        val res = httpClient.get("$normalized/platform/app/update-check?platform=$platform&arch=$arch")
        if (res.status.value == 404) return null
        val text = if (res.status.value in 200..299) res.body<String>() else throw ApiException(extractErrorMessage(res.body<String>()))
        return runCatching { apiJson.decodeFromString(AppUpdateInfo.serializer().nullable, text) }
            .getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }
    }

    suspend fun downloadAppUpdate(
        baseUrl: String,
        info: AppUpdateInfo,
        onProgress: (Float) -> Unit = {},
    ): String? {
        val platform = otaPlatformId()
        val targetPath = otaPackageTargetPath(platform)
        if (targetPath.isBlank()) return null
        val normalized = normalizeApiBaseUrl(baseUrl)
        val url = "$normalized/platform/app/download?platform=$platform&arch=${otaArchId()}"
        return withContext(Dispatchers.IO) {
            // Streams the update package into targetPath, reporting progress as a 0..1 fraction.
            httpClient.prepareGet(url).execute { response ->
                if (!response.status.isSuccess()) {
                    throw ApiException(extractErrorMessage(response.bodyAsText()))
                }
                val total = response.contentLength() ?: -1L
                val target = File(targetPath)
                target.parentFile?.mkdirs()
                var read = 0L
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                response.bodyAsChannel().toInputStream().use { input ->
                    target.outputStream().use { output ->
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            read += count
                            if (total > 0) onProgress(read.toFloat() / total)
                        }
                    }
                }
                onProgress(1f)
                targetPath
            }
        }
    }

}
