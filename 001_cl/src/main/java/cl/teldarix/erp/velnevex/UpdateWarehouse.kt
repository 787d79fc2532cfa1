/*
 * Updates an existing warehouse, found by warehouse.id, with a new name, code and address; success
 * replaces warehouses with the returned list and sets editing to null, and failure stores the
 * message.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun updateWarehouse(
    saving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    warehouse: ErpWarehouse,
    name: String,
    code: String,
    address: String,
    warehouses: MutableState<List<ErpWarehouse>>,
    editing: MutableState<ErpWarehouse?>,
) {
    setSaving(saving, true)
    setErrorMessage(errorMessage, null)
    runCatching {
        ErpApi.updateWarehouse(apiBaseUrl, accessToken, businessId, warehouse.id, name, code, address)
    }.onSuccess {
        setWarehouses(warehouses, it)
        setEditingWarehouse(editing, null)
    }.onFailure { setErrorMessage(errorMessage, it.message ?: "Error al guardar") }
    // Placed after onSuccess and onFailure, so it runs on either result.
    setSaving(saving, false)
}
