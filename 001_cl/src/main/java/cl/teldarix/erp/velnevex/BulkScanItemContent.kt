/*
 * Renders one bulk-scan row in a lazy list by handing its item to BulkScanCard, along with
 * callbacks that change the shared item list, the uploading index and the error message. Each
 * callback is remembered against the state and the row index, so a row keeps the same callback
 * instances across recompositions. The remove and image-pick callbacks are tied to the row's
 * position, not to the item.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class BulkScanItemContent(private val items: List<BulkScanItem>, private val itemsState: MutableState<List<BulkScanItem>>, private val scope: CoroutineScope, private val apiBaseUrl: String, private val accessToken: String, private val businessId: String, private val inventoryItems: List<InventoryItemSummary>, private val imageUploadingIndex: MutableState<Int?>, private val errorMsg: MutableState<String>) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, idx: Int) {
        // The item comes from the list captured at construction, while currentItems reads the live
        // state at this recomposition.
        val item = items[idx]
        val currentItems = itemsState.value
        val onItemsChanged: (List<BulkScanItem>) -> Unit = remember(itemsState) { SetBulkScanItems(itemsState) }
        val onRemove: () -> Unit = remember(itemsState, idx) {
            RemoveBulkScanItemAction(
                itemsState,
                idx
            )
        }
        val onPickImage: () -> Unit = remember(itemsState, scope, apiBaseUrl, accessToken, businessId, idx) {
            PickImageAction(
                idx,
                scope,
                itemsState,
                imageUploadingIndex,
                errorMsg,
                apiBaseUrl,
                accessToken,
                businessId
            )
        }
        // The row counts as uploading only when the shared uploading index equals this row's
        // index; a null index means no row is uploading.
        BulkScanCard(
            item,
            idx,
            currentItems,
            onItemsChanged,
            onRemove,
            onPickImage,
            imageUploadingIndex.value?.let { it == idx } ?: false,
            inventoryItems,
            apiBaseUrl
        )
    }
}
