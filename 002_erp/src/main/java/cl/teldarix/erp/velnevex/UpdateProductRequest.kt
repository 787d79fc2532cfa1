/*
 * Sends a product update built from the form: scalar fields, the converted ingredient rows and the
 * extras all go into one map passed as updates.
 */
package cl.teldarix.erp.velnevex

internal suspend fun updateProductRequest(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    product: PreparedProductSummary,
    f: ProductFormData,
) {
    val updatePayload = mutableMapOf<String, Any?>(
        "name" to f.name,
        "category" to f.category,
        "salePriceCents" to f.salePriceCents,
        "saleUnit" to f.saleUnit,
        "yieldAmount" to f.yieldAmount,
        "prepTimeMinutes" to f.prepTimeMinutes,
        "description" to f.description,
        "status" to f.status,
    )
    // Same row conversion as product creation: blank-item rows are dropped, "2,5" is read as 2.5,
    // an unparsable quantity as 1.0, and pesos "8" are sent as 800 cents.
    updatePayload["ingredients"] = f.ingredients
        .filter { r -> r.inventoryItemId.isNotBlank() }
        .map { r ->
            mapOf(
                "inventoryItemId" to r.inventoryItemId,
                "quantity" to (r.quantity.replace(',', '.').toDoubleOrNull() ?: 1.0),
                "usageUnit" to r.usageUnit,
                "optional" to r.optional,
                "optionalPriceCents" to ((r.optionalPricePesos.toLongOrNull() ?: 0L) * 100),
                "notes" to r.notes,
            )
        }
    // Each extra is sent as its toApiMap() result.
    updatePayload["extras"] = f.extras.map { it.toApiMap() }
    ErpApi.updateProduct(
        baseUrl = apiBaseUrl,
        accessToken = accessToken,
        businessId = businessId,
        productId = product.id,
        updates = updatePayload,
    )
}
