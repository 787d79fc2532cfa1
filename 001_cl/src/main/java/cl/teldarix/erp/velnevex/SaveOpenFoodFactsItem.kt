/*
 * Saves a scanned barcode's looked-up details to the business catalog, tagged with source
 * openfoodfacts; runCatching swallows any failure, so callers get neither a result nor an
 * exception.
 */
package cl.teldarix.erp.velnevex

internal suspend fun saveOpenFoodFactsItem(apiBaseUrl: String, accessToken: String, businessId: String, barcode: String, offResult: InventoryItemSummary) {
    runCatching {
        ErpApi.saveCatalogItem(
            apiBaseUrl,
            accessToken,
            businessId,
            mapOf(
                "barcode" to barcode,
                "name" to offResult.name,
                "category" to offResult.category,
                "imageUrl" to offResult.imageUrl,
                "source" to "openfoodfacts"
            )
        )
    }
}
