/*
 * Sends a new promotion to the server as a suspend block for a coroutine launch. It closes the
 * create dialog and reloads promotions only when the call returns without throwing.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreatePromotionBlock(
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val promo: Promotion,
    private val inventory: List<InventoryItemSummary>,
    private val preparedProducts: List<PreparedProductSummary>,
    private val showCreateDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onRefresh: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope2: CoroutineScope) {
        // Any exception from building the payload or sending it is captured here, so a failure
        // leaves the dialog open and skips the reload.
        runCatching {
            val payload = promotionToApiPayload(promo, inventory, preparedProducts)
            ErpApi.createPromotion(apiBaseUrl, accessToken, businessId, payload)
        }.onSuccess {
            showCreateDialog.value = false
            reloadPromotions(scope, onRefresh, apiBaseUrl, accessToken, businessId)
        }
    }
}
