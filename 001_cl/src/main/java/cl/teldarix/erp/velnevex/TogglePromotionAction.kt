/*
 * Click handler that flips a promotion's active flag, then hands both the original and the toggled
 * copy to a job launched in the given scope.
 */
package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TogglePromotionAction(
    private val promo: Promotion,
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val inventory: List<InventoryItemSummary>,
    private val preparedProducts: List<PreparedProductSummary>,
    private val onRefresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // copy keeps every other field, so only isActive differs between promo and toggled.
        val toggled = promo.copy(isActive = !promo.isActive)
        scope.launch(block = TogglePromotionJob(apiBaseUrl, accessToken, businessId, promo, toggled, inventory, preparedProducts, scope, onRefresh))
    }
}
