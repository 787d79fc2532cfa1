/*
 * Click handler that deletes one promotion by its id in a new coroutine, and reloads promotions
 * only when the delete call does not throw.
 */
package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeletePromotionAction(
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val promo: Promotion,
    private val onRefresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { ErpApi.deletePromotion(apiBaseUrl, accessToken, businessId, promo.id) }
                .onSuccess { reloadPromotions(scope, onRefresh, apiBaseUrl, accessToken, businessId) }
        }
    }
}
