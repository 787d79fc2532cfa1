/*
 * Renders one promotion row of a lazy list: the instance holds the shared lists, connection
 * values, refresh callback and edit state, and each call builds edit, toggle and delete handlers
 * for the promotion at the index and hands them to PromotionCard.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class PromotionItemContent(
    private val items: List<Promotion>,
    private val inventory: List<InventoryItemSummary>,
    private val preparedProducts: List<PreparedProductSummary>,
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val onRefresh: () -> Unit,
    private val editingPromo: MutableState<Promotion?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val promo = items[index]
        val onEdit = remember(promo) { editPromotionAction(promo, editingPromo) }
        // Each handler is kept by remember and rebuilt only when one of its listed keys changes,
        // so recompositions with the same inputs reuse the same handler object.
        val onSubmit = remember(promo, scope, apiBaseUrl, accessToken, businessId, inventory, preparedProducts, onRefresh) {
            TogglePromotionAction(promo, scope, apiBaseUrl, accessToken, businessId, inventory, preparedProducts, onRefresh)
        }
        val onDelete = remember(scope, apiBaseUrl, accessToken, businessId, promo, onRefresh) {
            DeletePromotionAction(scope, apiBaseUrl, accessToken, businessId, promo, onRefresh)
        }
        PromotionCard(promo, inventory, preparedProducts, onEdit, onSubmit, onDelete)
    }
}
