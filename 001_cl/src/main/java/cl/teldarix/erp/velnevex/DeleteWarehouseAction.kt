/*
 * Wraps the deletion of one fixed warehouse as a no-argument callback: each invoke launches a
 * coroutine in the given scope that calls the API with warehouse.id, then stores the returned list
 * or the error message in Compose state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteWarehouseAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val warehouse: ErpWarehouse,
    private val warehouses: MutableState<List<ErpWarehouse>>
) : () -> Unit {
    override fun invoke() {
        // invoke returns without waiting for the request, which runs inside scope and is bound to
        // that scope's lifetime.
        scope.launch {
            setSaving(saving, true)
            setErrorMessage(errorMessage, null)
            runCatching {
                ErpApi.deleteWarehouse(apiBaseUrl, accessToken, businessId, warehouse.id)
            }.onSuccess { setWarehouses(warehouses, it) }
                .onFailure { setErrorMessage(errorMessage, it.message ?: "Error al eliminar") }
            setSaving(saving, false)
        }
    }
}
