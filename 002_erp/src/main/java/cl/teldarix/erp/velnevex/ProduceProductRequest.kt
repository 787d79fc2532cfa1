/*
 * Asks the ERP API to produce a product for the batch count held in a Compose state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun produceProductRequest(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    product: PreparedProductSummary,
    batches: MutableState<Int>,
) {
    // The count is read once, before the call.
    val n = batches.value
    ErpApi.produceProduct(
        baseUrl = apiBaseUrl,
        accessToken = accessToken,
        businessId = businessId,
        productId = product.id,
        batches = n,
    )
}
