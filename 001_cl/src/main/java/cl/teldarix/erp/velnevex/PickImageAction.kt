/*
 * Starts the image pick and upload for one bulk-scan row and marks that row as uploading.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PickImageAction(private val idx: Int, private val scope: CoroutineScope, private val items: MutableState<List<BulkScanItem>>, private val imageUploadingIndex: MutableState<Int?>, private val errorMsg: MutableState<String>, private val apiBaseUrl: String, private val accessToken: String, private val businessId: String) : () -> Unit {
    override fun invoke() {
        // The index is set before the launch, so the row shows as uploading at once.
        imageUploadingIndex.value = idx
        // The item is read when the coroutine runs, not when the action was built.
        scope.launch { pickImageForItem(apiBaseUrl, accessToken, items.value[idx], businessId, items, errorMsg, imageUploadingIndex) }
    }
}
