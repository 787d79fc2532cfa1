/*
 * Picks a product image as Base64 and uploads it for the given item, with the form's current
 * barcode, SKU, name and category. The outcome is reported through the passed Compose states. When
 * the upload throws an offline failure, the image is written locally and queued with the same
 * fields for a later upload. Both outcomes clear imageUploading before setting any message.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Pick an image, upload it and apply the response to the form. When the upload fails
 * because the device is offline, the image is stored locally and queued for later upload.
 */
internal suspend fun uploadInventoryImage(
    apiBaseUrl: String,
    accessToken: String,
    item: InventoryItemSummary,
    businessId: String,
    bc: MutableState<String>,
    sku: MutableState<String>,
    name: MutableState<String>,
    cat: MutableState<String>,
    imageUploading: MutableState<Boolean>,
    localImgPath: MutableState<String>,
    successMsg: MutableState<String>,
    errorMsg: MutableState<String>
) {
    val bytes = pickProductImageAsBase64()
    runCatching {
        bytes?.let {
            // When no image was picked, the call is skipped and the result is null.
            ErpApi.uploadProductImage(
                apiBaseUrl = apiBaseUrl,
                token = accessToken,
                base64Data = it,
                offeringId = item.id,
                barcode = bc.value.takeIf { v -> v.isNotBlank() },
                sku = sku.value.takeIf { v -> v.isNotBlank() },
                businessId = businessId,
                name = name.value.trim(),
                brand = item.brand,
                category = cat.value.trim()
            )
        }
    }.onSuccess { result ->
        imageUploading.value = false
        // A null result only clears the uploading flag and sets neither message.
        if (result?.success == true) {
            // A returned local path replaces the form's image path; otherwise the path is left as
            // it was.
            result.localImagePath?.let { path -> localImgPath.value = path }
            successMsg.value = result.message ?: "Imagen actualizada"
        } else if (result != null) {
            errorMsg.value = result.message ?: "No se pudo actualizar la imagen."
        }
    }.onFailure { e ->
        imageUploading.value = false
        // Only offline failures with picked bytes fall back to local storage; any other failure
        // shows the exception's message.
        if (e.isOfflineFailure() && bytes != null) {
            val localPath = saveOfflineImage(bytes)
            // A blank path means the local save failed, so nothing is queued.
            if (localPath.isNotBlank()) {
                // The queue gets empty strings where the direct upload sent null for a blank
                // barcode or SKU.
                enqueueImageUpload(
                    businessId = businessId,
                    localImagePath = localPath,
                    offeringId = item.id,
                    barcode = bc.value.ifBlank { "" },
                    sku = sku.value.ifBlank { "" },
                    name = name.value.trim(),
                    brand = item.brand.orEmpty(),
                    category = cat.value.trim()
                )
                successMsg.value = "Imagen guardada localmente — se subirá al reconectar"
            } else {
                errorMsg.value = "No se pudo guardar la imagen localmente."
            }
        } else {
            errorMsg.value = e.message ?: "Error al subir imagen"
        }
    }
}
