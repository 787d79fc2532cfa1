package cl.teldarix.erp.velnevex

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.swing.filechooser.FileNameExtensionFilter

// The modal chooser runs as its own event on the AWT thread, waited for off the UI dispatcher: run
// inside a UI coroutine, its nested event loop re-enters that dispatcher and breaks it.
suspend fun pickProductImageAsBase64(): String? = withContext(Dispatchers.IO) {
    try {
        val chooser = JFileChooser().apply {
            dialogTitle = "Seleccionar imagen de producto"
            fileFilter = FileNameExtensionFilter("Imágenes", "jpg", "jpeg", "png", "webp")
            isMultiSelectionEnabled = false
        }
        var result = JFileChooser.CANCEL_OPTION
        SwingUtilities.invokeAndWait { result = chooser.showOpenDialog(null) }
        when (result) {
            // A cancelled dialog or an unreadable file yields null.
            JFileChooser.APPROVE_OPTION -> chooser.selectedFile?.let { fileToBase64(it) }
            else -> null
        }
    } catch (_: Exception) {
        null
    }
}

private fun fileToBase64(file: File): String? = try {
    val raw = file.readBytes()
    val normalized = normalizeImage(raw)
    // Normalized bytes are always JPEG, whatever the file's extension.
    when {
        normalized != null ->
            "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(normalized)

        // Sin poder normalizar, se envía el archivo original solo si no supera 3 MiB.
        raw.size <= 3145728 -> {
            val ext = file.extension.lowercase()
            // Any other extension is labelled image/jpeg.
            val mime = when (ext) {
                "png" -> "image/png"
                "webp" -> "image/webp"
                else -> "image/jpeg"
            }
            "data:$mime;base64," + Base64.getEncoder().encodeToString(raw)
        }

        else -> null
    }
} catch (_: Exception) {
    null
}

/**
 * Decodifica la imagen y la escala para que su lado mayor no supere
 * 1200 px, luego la recomprime como JPEG.
 * Devuelve null si no se pudo decodificar.
 */
private fun normalizeImage(raw: ByteArray): ByteArray? = try {
    val src = ImageIO.read(ByteArrayInputStream(raw)) ?: return null
    val maxEdge = 1200
    // Never upscales: a 3000x2000 source gives scale 0.4 and 1200x800 output, while 800x600 keeps
    // scale 1.
    val scale = (maxEdge.toFloat() / maxOf(src.width, src.height)).coerceAtMost(1f)

    val out: BufferedImage = if (scale < 1f) {
        // Keeps very thin images from truncating to a zero-size side.
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        val resized = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = resized.createGraphics()
        g.drawImage(src, 0, 0, w, h, null)
        g.dispose()
        resized
    } else {
        // Sin redimensionar: igual se normaliza a RGB (quita canal alfa) y se recomprime.
        val rgb = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
        val g = rgb.createGraphics()
        g.drawImage(src, 0, 0, null)
        g.dispose()
        rgb
    }

    val baos = ByteArrayOutputStream()
    // ImageIO.write returns false when no writer accepts the image, which also yields null.
    if (!ImageIO.write(out, "jpg", baos)) null else baos.toByteArray()
} catch (_: Exception) {
    null
}
