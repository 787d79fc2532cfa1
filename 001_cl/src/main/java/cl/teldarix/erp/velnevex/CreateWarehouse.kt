/*
 * Sends a create-warehouse request and writes the outcome into Compose state: the returned list
 * replaces warehouses and the add dialog is closed, or the failure's message, with a Spanish
 * fallback when it has none, goes to errorMessage.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun createWarehouse(
    saving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    name: String,
    code: String,
    address: String,
    warehouses: MutableState<List<ErpWarehouse>>,
    showAddDialog: MutableState<Boolean>
) {
    setSaving(saving, true)
    setErrorMessage(errorMessage, null)
    runCatching {
        ErpApi.createWarehouse(apiBaseUrl, accessToken, businessId, name, code, address)
    }.onSuccess {
        setWarehouses(warehouses, it)
        setShowAddDialog(showAddDialog, false)
    }.onFailure { setErrorMessage(errorMessage, it.message ?: "Error al crear bodega") }
    // Comes after both result branches, so saving is reset whatever the outcome.
    setSaving(saving, false)
}
