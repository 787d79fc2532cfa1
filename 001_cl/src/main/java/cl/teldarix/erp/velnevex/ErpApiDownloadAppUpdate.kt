/*
 * Streams an update file from a URL to a local path on the IO dispatcher and computes its SHA-256
 * while writing. It returns the absolute path only when the status is 2xx, the byte count matches
 * any declared length and the hash equals info.sha256. Otherwise it deletes the file and returns
 * null. Progress goes to onProgress as a fraction at most every 200 ms, then 1f on success. Any
 * thrown error is caught, so callers only ever see a path or null.
 */
package cl.teldarix.erp.velnevex

import java.io.BufferedOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadAppUpdate(
    url: String,
    targetPath: String,
    info: AppUpdateInfo,
    onProgress: (Float) -> Unit,
): String? {
    return withContext(Dispatchers.IO) {
        try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                // Timeouts are in milliseconds: 20 s to connect and 120 s for a single blocking
                // read.
                connectTimeout = 20_000
                readTimeout = 120_000
                instanceFollowRedirects = true
            }
            try {
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) return@withContext null
                // contentLength is -1 when the server sends no length, which turns off both
                // progress reports and the length check below.
                val total = connection.contentLength.toLong()
                val digest = MessageDigest.getInstance("SHA-256")
                var read = 0L
                val target = File(targetPath)
                var lastProgressAt = 0L
                connection.inputStream.use { input ->
                    BufferedOutputStream(target.outputStream(), 256 * 1024).use { output ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            val bytes = input.read(buffer)
                            if (bytes == -1) break
                            output.write(buffer, 0, bytes)
                            digest.update(buffer, 0, bytes)
                            read += bytes
                            if (total > 0) {
                                val now = System.currentTimeMillis()
                                // Throttles callbacks: with a total of 1000 and 250 bytes read, it
                                // reports 0.25 only if 200 ms have passed since the last report.
                                if (now - lastProgressAt >= 200L) {
                                    lastProgressAt = now
                                    onProgress((read.toFloat() / total).coerceIn(0f, 1f))
                                }
                            }
                        }
                        output.flush()
                    }
                }
                if (read <= 0L || (total > 0 && read != total)) {
                    target.delete()
                    return@withContext null
                }
                val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
                // The download is accepted only when it matches the expected hash
                if (info.sha256.isBlank() || !actualSha.equals(info.sha256.trim(), ignoreCase = true)) {
                    target.delete()
                    return@withContext null
                }
                onProgress(1f)
                target.absolutePath
            } finally {
                connection.disconnect()
            }
        } catch (t: Throwable) {
            // Removes any partial file left by the failure, and ignores errors from the delete
            // itself.
            runCatching { File(targetPath).delete() }
            null
        }
    }
}
