/*
 * Builds and sends a create-product call from a product form, converting ingredient rows to plain
 * maps first.
 */
package cl.teldarix.erp.velnevex

internal suspend fun createProductRequest(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    f: ProductFormData,
) {
    // Blank-item rows are dropped; quantity "1,5" becomes 1.5 and unparsable text becomes 1.0;
    // optional price is whole pesos times 100, so "12" gives 1200 cents, while "12.5" or blank
    // gives 0.
    val ingredients = f.ingredients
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
    // Tags are always sent empty here.
    ErpApi.createProduct(
        baseUrl = apiBaseUrl,
        accessToken = accessToken,
        businessId = businessId,
        name = f.name,
        category = f.category,
        salePriceCents = f.salePriceCents,
        saleUnit = f.saleUnit,
        yieldAmount = f.yieldAmount,
        prepTimeMinutes = f.prepTimeMinutes,
        description = f.description,
        status = f.status,
        tags = emptyList(),
        ingredients = ingredients,
        extras = f.extras.map { it.toApiMap() },
    )
}
