package cl.teldarix.erp.velnevex

internal suspend fun deleteProductRequest(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    product: PreparedProductSummary,
) {
    // Only the product id from the summary is used.
    ErpApi.deleteProduct(
        apiBaseUrl = apiBaseUrl,
        accessToken = accessToken,
        businessId = businessId,
        id = product.id,
    )
}
