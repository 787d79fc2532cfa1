/*
 * Suspending action that creates a zone through ErpApi and shows progress in Compose state. saving
 * stays true for the call and errorMessage is cleared first. On success, zones is replaced by the
 * returned list and the add dialog closes.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

class CreateZone(
    private val saving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val name: String,
    private val station: String?,
    private val zones: MutableState<List<KdsZoneConfig>>,
    private val showAddDialog: MutableState<Boolean>,
) {

    suspend operator fun invoke() {
        saving.value = true
        errorMessage.value = null
        runCatching {
            // A null station is sent as "COCINA"; any other value passes through unchanged.
            ErpApi.createKdsZone(apiBaseUrl, accessToken, businessId, name, station ?: "COCINA")
        }.onSuccess { updated ->
            zones.value = updated
            showAddDialog.value = false
        }.onFailure { e ->
            errorMessage.value = e.message ?: "Error al crear zona"
        }
        saving.value = false
    }
}
