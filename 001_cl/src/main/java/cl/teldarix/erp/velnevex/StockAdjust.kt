/*
 * Sends a signed stock change for one inventory item to the ERP API, then calls onAdjusted on
 * success.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun adjustStock(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    item: InventoryItemSummary,
    delta: Long,
    note: MutableState<String>,
    onAdjusted: () -> Unit,
    saving: MutableState<Boolean>,
) {
    // On failure only saving is reset: onAdjusted is not called and no message is set.
    runCatching {
        ErpApi.adjustInventory(
            apiBaseUrl, accessToken, businessId, item.id, delta.toDouble(), note.value,
        )
    }.onSuccess {
        saving.value = false
        onAdjusted()
    }.onFailure { saving.value = false }
}
