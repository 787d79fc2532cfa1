/*
 * No-argument callback that deletes its captured zone by id. invoke returns at once because the
 * request runs in a coroutine on the given scope.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteZoneAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val zone: KdsZoneConfig,
    private val zones: MutableState<List<KdsZoneConfig>>,
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            saving.value = true
            errorMessage.value = null
            runCatching {
                // On success the list the server returns replaces zones wholesale; the zone is not
                // removed locally.
                ErpApi.deleteKdsZone(apiBaseUrl, accessToken, businessId, zone.id)
            }.onSuccess { updated ->
                zones.value = updated
            }.onFailure { e ->
                errorMessage.value = e.message ?: "Error al eliminar"
            }
            // Reset after either outcome, so on failure errorMessage is already set when saving
            // drops.
            saving.value = false
        }
    }
}
