/*
 * Saves edits to an existing promotion as a suspend block for a coroutine launch, sending a
 * payload built from the edited copy under that copy's id.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class UpdatePromotionBlock(
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val updated: Promotion,
    private val inventory: List<InventoryItemSummary>,
    private val preparedProducts: List<PreparedProductSummary>,
    private val editingPromo: MutableState<Promotion?>,
    private val scope: CoroutineScope,
    private val onRefresh: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope2: CoroutineScope) {
        // runCatching captures any failure, so the edit state stays set and no reload runs unless
        // the update returns normally.
        runCatching {
            val payload = promotionToApiPayload(updated, inventory, preparedProducts)
            ErpApi.updatePromotion(apiBaseUrl, accessToken, businessId, updated.id, payload)
        }.onSuccess {
            editingPromo.value = null
            reloadPromotions(scope, onRefresh, apiBaseUrl, accessToken, businessId)
        }
    }
}
