/*
 * Saves a new inventory product from form fields held in Compose MutableState values, calling
 * ErpApi and falling back to an offline outbox when a failure counts as offline. The order is:
 * optionally register the barcode in the catalog with an external image URL, then create the item
 * or reuse createdItem from an earlier attempt, then upload a local image if one was picked.
 * createdItem is the state shared between attempts: once set, a later call skips creation, and the
 * offline path checks it to decide whether to queue the whole create or only the image upload. The
 * success, offline and error branches each end by setting saving to false, then call onSaved or
 * set saveErr.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.math.roundToLong

/**
 * Creates a product from the form state, uploads its image, and falls back to the offline queue
 * when there is no connectivity. Prices are units converted to cents, so "12" becomes 1200 and
 * "12,5" becomes 1250. Stock fields accept a decimal comma too, so "2,5" becomes 2.5.
 */
/** Pesos typed with a decimal comma or point, in cents: "12,5" gives 1250; text that isn't a number gives 0. */
internal fun pesosToCents(text: String): Long = ((text.trim().replace(',', '.').toDoubleOrNull() ?: 0.0) * 100).roundToLong()

/**
 * Reads the form fields from the MutableState parameters and writes back only createdItem, saving
 * and saveErr; it never sets saving to true, so the caller has to do that before calling.
 */
suspend fun saveNewProduct(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onSaved: (InventoryItemSummary) -> Unit,
    createdItem: MutableState<InventoryItemSummary?>,
    imageData: MutableState<String>,
    imageUrl: MutableState<String>,
    bc: MutableState<String>,
    name: MutableState<String>,
    brand: MutableState<String>,
    cat: MutableState<String>,
    subcategory: MutableState<String>,
    description: MutableState<String>,
    sku: MutableState<String>,
    price: MutableState<String>,
    cost: MutableState<String>,
    wholesalePrice: MutableState<String>,
    wholesaleMinQty: MutableState<String>,
    stk: MutableState<String>,
    minStk: MutableState<String>,
    unit: MutableState<String>,
    inventoryKind: MutableState<String>,
    contentUnit: MutableState<String>,
    contentPerUnit: MutableState<String>,
    unitsPerPack: MutableState<String>,
    packsPerCase: MutableState<String>,
    allowsLooseFraction: MutableState<Boolean>,
    isWeighted: MutableState<Boolean>,
    weightUnit: MutableState<String>,
    packages: MutableState<List<PackagePresentation>>,
    linkedInventoryItemId: MutableState<String>,
    linkedItemQuantity: MutableState<String>,
    saving: MutableState<Boolean>,
    saveErr: MutableState<String?>,
) {
    // The same id goes to the online create call and to the queued offline payload, so both ways
    // one save can end carry one operation id.
    val createOpId = newClientOpId()
    // Blank or unparsable fields fall back to defaults rather than failing: quantities default to
    // 0.0 and the linked quantity to 1.0; unitsPerPack "0" or "abc" gives 1; a blank unit gives
    // "unidad"; and kind "WEIGHT" forces allowsLooseFraction to true.
    try {
        // Register the barcode in the catalog when only an external image URL was chosen.
        if (createdItem.value == null && imageData.value.isBlank() && imageUrl.value.isNotBlank() && bc.value.isNotBlank()) {
            // This runs only before the item exists, so a retry after creation does not register
            // the barcode again. Its failures fall into the same catch as the create call.
            ErpApi.saveCatalogItem(
                apiBaseUrl,
                accessToken,
                businessId,
                mapOf(
                    "barcode" to bc.value,
                    "name" to name.value,
                    "brand" to brand.value,
                    "category" to cat.value,
                    "imageUrl" to imageUrl.value,
                    "source" to "local",
                ),
            )
        }

        // Reuse the item from an earlier attempt so a retry only repeats the image upload.
        val item = createdItem.value ?: ErpApi.createInventoryItem(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            name = name.value.trim(),
            barcode = bc.value.trim(),
            sku = sku.value.trim(),
            category = cat.value.trim(),
            subcategory = subcategory.value.trim(),
            brand = brand.value.trim(),
            description = description.value.trim(),
            priceCents = pesosToCents(price.value),
            costCents = pesosToCents(cost.value),
            wholesalePriceCents = pesosToCents(wholesalePrice.value),
            wholesaleMinQty = wholesaleMinQty.value.toIntOrNull() ?: 0,
            stock = stk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
            minimumStock = minStk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
            unit = unit.value.trim().ifBlank { "unidad" },
            inventoryKind = inventoryKind.value,
            contentUnit = contentUnit.value,
            contentPerUnit = contentPerUnit.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
            unitsPerPack = unitsPerPack.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            packsPerCase = packsPerCase.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            allowsLooseFraction = allowsLooseFraction.value || inventoryKind.value == "WEIGHT",
            isWeighted = isWeighted.value,
            weightUnit = weightUnit.value,
            packages = packages.value,
            linkedInventoryItemId = linkedInventoryItemId.value,
            linkedItemQuantity = linkedItemQuantity.value.replace(',', '.').toDoubleOrNull() ?: 1.0,
            clientOpId = createOpId,
        )
        // Storing the item before the upload means any later failure is known to be image-only,
        // which both the catch branches and the error text depend on.
        createdItem.value = item

        // A picked local image takes this path instead of the catalog call above, which needs
        // imageData to be blank.
        if (imageData.value.isNotBlank()) {
            val itemBarcode = bc.value.takeIf { it.isNotBlank() }
            // This local shadows the sku parameter inside this block only. A blank barcode or SKU
            // is sent as null rather than as an empty string.
            val sku = sku.value.takeIf { it.isNotBlank() }
            val uploadResult = ErpApi.uploadProductImage(
                baseUrl = apiBaseUrl,
                accessToken = accessToken,
                imageData = imageData.value,
                itemId = item.id,
                barcode = itemBarcode,
                sku = sku,
                businessId = businessId,
                name = name.value.trim(),
                brand = brand.value.trim(),
                category = cat.value.trim(),
            )
            // An upload that returns success = false is thrown so the catch treats it like any
            // other failure and reports the server message if there is one.
            if (!uploadResult.success) {
                throw IllegalStateException(uploadResult.message ?: "No se pudo guardar la imagen.")
            }
        }

        // saving is cleared before onSaved, so the callback sees the form as idle.
        saving.value = false
        onSaved(item)
    } catch (e: Exception) {
        // Without connectivity the work is queued and the dialog closes as if it had succeeded.
        if (isOfflineFailure(e)) {
            // No item yet means creation never reached the server, so the full create is queued
            // from the form values, parsed with the same rules as the online call.
            if (createdItem.value == null) {
                // The image is copied to local storage only when there is one. Otherwise the
                // payload carries an empty file name.
                val imageFile = if (imageData.value.isNotBlank()) saveOfflineImage(imageData.value) else ""
                enqueueInventoryCreate(
                    OfflineCreateItemPayload(
                        businessId = businessId,
                        name = name.value.trim(),
                        barcode = bc.value.trim(),
                        sku = sku.value.trim(),
                        category = cat.value.trim(),
                        subcategory = subcategory.value.trim(),
                        brand = brand.value.trim(),
                        description = description.value.trim(),
                        priceCents = pesosToCents(price.value),
                        costCents = pesosToCents(cost.value),
                        wholesalePriceCents = pesosToCents(wholesalePrice.value),
                        wholesaleMinQty = wholesaleMinQty.value.toIntOrNull() ?: 0,
                        stock = stk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                        minimumStock = minStk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                        unit = unit.value.trim().ifBlank { "unidad" },
                        inventoryKind = inventoryKind.value,
                        contentUnit = contentUnit.value,
                        contentPerUnit = contentPerUnit.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                        unitsPerPack = unitsPerPack.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                        packsPerCase = packsPerCase.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                        allowsLooseFraction = allowsLooseFraction.value || inventoryKind.value == "WEIGHT",
                        isWeighted = isWeighted.value,
                        weightUnit = weightUnit.value,
                        linkedInventoryItemId = linkedInventoryItemId.value,
                        linkedItemQuantity = linkedItemQuantity.value.replace(',', '.').toDoubleOrNull() ?: 1.0,
                        packagesJson = encodePackagesForOffline(packages.value),
                        imageFile = imageFile,
                        clientOpId = createOpId,
                    ),
                )
                saving.value = false
                // The caller gets a summary with an id from OutboxStore.newId(), since no server
                // id exists yet. Only these fields are filled from the form.
                onSaved(
                    InventoryItemSummary(
                        id = OutboxStore.newId(),
                        name = name.value.trim(),
                        barcode = bc.value.trim(),
                        sku = sku.value.trim(),
                        category = cat.value.trim(),
                        priceCents = pesosToCents(price.value),
                        costCents = pesosToCents(cost.value),
                        stock = stk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                        minimumStock = minStk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                        brand = brand.value.trim(),
                    ),
                )
            } else {
                // The item already exists on the server, so only the image upload is queued,
                // against its real id.
                val imageFile = saveOfflineImage(imageData.value)
                // The upload is queued only when saving the local copy returned a file name.
                // Either way the dialog closes with the created item.
                if (imageFile.isNotBlank()) {
                    // Blank barcode and SKU stay as empty strings here, unlike the online upload,
                    // which sends null.
                    val barcodeVal = bc.value.takeIf { it.isNotBlank() } ?: ""
                    val skuVal = sku.value.takeIf { it.isNotBlank() } ?: ""
                    enqueueImageUpload(
                        businessId = businessId,
                        imageFile = imageFile,
                        itemId = createdItem.value!!.id,
                        barcode = barcodeVal,
                        sku = skuVal,
                        name = name.value.trim(),
                        brand = brand.value.trim(),
                        category = cat.value.trim(),
                    )
                }
                saving.value = false
                onSaved(createdItem.value!!)
            }
            // Returning here skips the error message, because the offline work counts as a
            // finished save.
            return
        }
        // Any failure that is not offline leaves createdItem as it is, so tapping save again
        // retries only the image if the item was already created.
        saving.value = false
        // The message depends on how far the save got: creation succeeded but the image failed, or
        // creation itself failed.
        saveErr.value = if (createdItem.value != null) {
            "Producto creado, pero no se pudo cargar la imagen: ${e.message ?: "Error desconocido"}"
        } else {
            // A failure with no message during creation shows this generic text.
            e.message ?: "No se pudo crear el producto."
        }
    }
}
