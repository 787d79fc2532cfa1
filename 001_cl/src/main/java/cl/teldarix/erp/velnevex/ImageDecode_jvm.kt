/*
 * Decodes a data URI's Base64 payload through Skia into a Compose ImageBitmap, returning null if
 * decoding fails.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.Base64
import org.jetbrains.skia.Image

fun decodeDataUriImageBitmap(dataUri: String): ImageBitmap? {
    return try {
        // Keeps only the text after the first comma; no comma or a blank payload returns null.
        val payload = dataUri.substringAfter(",", "").takeIf { it.isNotBlank() } ?: return null
        val bytes = Base64.getDecoder().decode(payload)
        Image.makeFromEncoded(bytes).toComposeImageBitmap()
    } catch (_: Exception) {
        null
    }
}
