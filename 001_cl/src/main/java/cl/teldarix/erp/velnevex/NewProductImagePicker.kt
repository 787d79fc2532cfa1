/*
 * Loads a picked product image as Base64 into shared Compose state, replacing any URL or local
 * path, and reports failure text through saveErr.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun pickNewProductImage(
    imageData: MutableState<String>,
    imageUrl: MutableState<String>,
    localImagePath: MutableState<String>,
    saveErr: MutableState<String?>,
    imagePicking: MutableState<Boolean>,
) {
    try {
        pickProductImageAsBase64()?.let {
            imageData.value = it
            imageUrl.value = ""
            localImagePath.value = ""
        }
    } catch (error: Exception) {
        saveErr.value = error.message ?: "No se pudo seleccionar la imagen."
    } finally {
        // Clears the busy flag whether the pick succeeds, returns null or throws.
        imagePicking.value = false
    }
}
