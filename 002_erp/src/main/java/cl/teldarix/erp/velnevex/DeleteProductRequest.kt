/*
 * Deletes a product on the ERP API by passing only its id with the caller's credentials.
 */
package cl.teldarix.erp.velnevex

internal suspend fun deleteProductRequest(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    product: PreparedProductSummary,
) {
    ErpApi.deleteProduct(
        baseUrl = apiBaseUrl,
        accessToken = accessToken,
        businessId = businessId,
        productId = product.id,
    )
}
