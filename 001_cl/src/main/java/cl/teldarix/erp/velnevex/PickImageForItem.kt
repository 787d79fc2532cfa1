/*
 * Lets the user pick a product image, uploads it for the selected bulk-scan item, and writes the
 * returned public URL back into the shared item list. A failure caught as offline stores the image
 * on the device and queues it for a later upload. Other failures set a message in the error state.
 * The uploading-index state is cleared in every case that reaches the try block.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun pickImageForItem(
    apiBaseUrl: String,
    accessToken: String,
    selectedItem: BulkScanItem,
    businessId: String,
    itemsState: MutableState<List<BulkScanItem>>,
    errorMsgState: MutableState<String>,
    imageUploadingIndexState: MutableState<Int?>
) {
    val imageBase64 = pickProductImageAsBase64()
    try {
        if (imageBase64 != null) {
            // Blank identifiers are sent as null so that the server receives them as absent rather
            // than as empty strings.
            val uploadInventoryItemId = selectedItem.inventoryItemId.ifBlank { null }
            val uploadBarcode = selectedItem.barcode.ifBlank { null }
            val uploadSku = selectedItem.sku.ifBlank { null }
            val uploadResult = ErpApi.uploadProductImage(
                apiBaseUrl,
                accessToken,
                imageBase64,
                uploadInventoryItemId,
                uploadBarcode,
                uploadSku,
                businessId,
                selectedItem.name.trim(),
                selectedItem.brand.trim(),
                selectedItem.category.trim()
            )
            // A reported success with no image URL counts as a failure; the error call below
            // throws, and the catch block handles it.
            if (uploadResult.success && !uploadResult.imageUrl.isNullOrBlank()) {
                val publicImageUrl = resolveProductImageUrl(
                    InventoryItemSummary(
                        imageUrl = uploadResult.imageUrl,
                        localImagePath = uploadResult.localImagePath ?: ""
                    ),
                    apiBaseUrl
                )
                val currentItems = itemsState.value
                // The upload suspends, so the list may have been replaced meanwhile; the item is
                // found again by barcode, sku and name. If no entry matches, the uploaded URL is
                // discarded and the catch reports the message.
                val itemIndex = currentItems.indexOfFirst {
                    it.barcode == selectedItem.barcode && it.sku == selectedItem.sku && it.name == selectedItem.name
                }
                if (itemIndex < 0) {
                    error("El producto cambió mientras se cargaba la imagen. Vuelve a seleccionarla.")
                }
                // Only the matched entry is copied, with its local path cleared because the image
                // now lives on the server.
                itemsState.value = currentItems.mapIndexed { i, bulkItem ->
                    if (i == itemIndex) bulkItem.copy(imageUrl = publicImageUrl, localImagePath = "") else bulkItem
                }
            } else {
                error(uploadResult.message ?: "El servidor no guardó la imagen.")
            }
        }
    } catch (e: Exception) {
        // The local fallback needs the picked image, so cancelling the picker never queues
        // anything.
        if (isOfflineFailure(e) && imageBase64 != null) {
            val localPath = saveOfflineImage(imageBase64)
            if (localPath.isNotBlank()) {
                // Unlike the upload, the queue call takes empty strings for missing identifiers
                // instead of null.
                enqueueImageUpload(
                    businessId = businessId,
                    imageFile = localPath,
                    itemId = selectedItem.inventoryItemId.ifBlank { "" },
                    barcode = selectedItem.barcode.ifBlank { "" },
                    sku = selectedItem.sku.ifBlank { "" },
                    name = selectedItem.name.trim(),
                    brand = selectedItem.brand.trim(),
                    category = selectedItem.category.trim()
                )
                errorMsgState.value = "Sin conexión — imagen guardada localmente, se subirá al reconectar."
            } else {
                errorMsgState.value = "No se pudo guardar la imagen localmente."
            }
        } else {
            errorMsgState.value = "Error al cargar imagen: ${e.message ?: "Error desconocido"}"
        }
    } finally {
        // This also runs when no image was picked, so the spinner for that row is always reset.
        imageUploadingIndexState.value = null
    }
}
