/*
 * Shows a product image from a string model in Compose. Data URIs are decoded in memory by
 * decodeDataUriImageBitmap, and any other string is handed to Coil's AsyncImage. Both paths pass
 * the same description, modifier and content scale through.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import cl.teldarix.erp.core.ui.theme.AppColors

import coil3.compose.AsyncImage

/** `data:` en memoria; el resto se delega a [AsyncImage] (Coil). */
@Composable
internal fun ProductImagePreview(
    model: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // The prefix test ignores case, so "DATA:image/png;..." also takes the in-memory path.
    if (model.startsWith("data:", ignoreCase = true)) {
        // Keyed on the model string, so decoding runs again only when the string changes, not on
        // every recomposition.
        val bmp = remember(model) { decodeDataUriImageBitmap(model) }
        if (bmp != null) {
            Image(bitmap = bmp, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
        } else {
            // A data URI that fails to decode gives a null bitmap, and an empty box with the same
            // modifier in the alternate surface color is drawn instead.
            Box(modifier.background(AppColors.SurfaceAlt))
        }
    } else {
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    }
}
