/*
 * Picks a product image as base64, uploads it with the item's current edit fields, and reports the
 * outcome through the shared Compose state holders. When the upload fails as an offline error, the
 * image is saved locally and queued for later upload.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Elige una imagen y la sube; si no hay conexión la guarda para subirla al reconectar. */
internal suspend fun CoroutineScope.uploadInventoryImage(
    apiBaseUrl: String,
    accessToken: String,
    item: InventoryItemSummary,
    businessId: String,
    editBarcode: MutableState<String>,
    editSku: MutableState<String>,
    editName: MutableState<String>,
    editCategory: MutableState<String>,
    imageUploading: MutableState<Boolean>,
    localImagePath: MutableState<String?>,
    saveMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    val base64 = pickProductImageAsBase64()
    val upload = runCatching {
        // With no picked image, the call is skipped and the result is null, so `onSuccess` runs
        // but only clears `imageUploading` and shows no message.
        if (base64 == null) return@runCatching null
        ErpApi.uploadProductImage(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            imageData = base64,
            itemId = item.id,
            barcode = editBarcode.value.ifBlank { null },
            sku = editSku.value.ifBlank { null },
            businessId = businessId,
            name = editName.value.trim(),
            brand = item.brand,
            category = editCategory.value.trim(),
        )
    }
    // Exactly one of `onSuccess` or `onFailure` runs, and each clears `imageUploading` before
    // setting its message.
    upload.onSuccess { result ->
        imageUploading.value = false
        if (result?.success == true) {
            result.localImagePath?.let { localImagePath.value = it }
            saveMessage.value = result.message ?: "Imagen guardada"
        } else if (result != null) {
            errorMessage.value = result.message ?: "No se pudo guardar la imagen."
        }
    }
    upload.onFailure { error ->
        imageUploading.value = false
        // The offline fallback needs image data. Any other failure, or an offline one with nothing
        // picked, ends as an error message.
        if (isOfflineFailure(error) && base64 != null) {
            val path = saveOfflineImage(base64)
            // A blank path from `saveOfflineImage` counts as a failed local save.
            if (path.isNotBlank()) {
                // The queue takes empty strings where the direct upload sent null for a blank
                // barcode or SKU or a missing brand.
                enqueueImageUpload(
                    businessId = businessId,
                    imageFile = path,
                    itemId = item.id,
                    barcode = editBarcode.value.ifBlank { "" },
                    sku = editSku.value.ifBlank { "" },
                    name = editName.value.trim(),
                    brand = item.brand ?: "",
                    category = editCategory.value.trim(),
                )
                saveMessage.value = "Imagen guardada localmente — se subirá al reconectar"
            } else {
                errorMessage.value = "No se pudo guardar la imagen localmente."
            }
        } else {
            errorMessage.value = error.message ?: "Error al subir imagen"
        }
    }
}
