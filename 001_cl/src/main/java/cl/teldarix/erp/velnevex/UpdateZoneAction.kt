/*
 * No-argument callback that launches a request on the given scope to flip one zone's active state,
 * then replaces zones with the server's returned list. All values come from the zone captured at
 * construction, so they reflect that snapshot.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UpdateZoneAction(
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
            // For a zone with isActive true the request carries false, and the reverse.
            runCatching {
                // Toggles the zone's active flag, keeping name and station filter
                ErpApi.updateKdsZone(
                    apiBaseUrl, accessToken, businessId,
                    zone.id, zone.name, zone.stationFilter, !zone.isActive,
                )
            }.onSuccess { updated ->
                zones.value = updated
            }.onFailure { e ->
                errorMessage.value = e.message ?: "Error al actualizar"
            }
            // Cleared whether the request succeeded or failed.
            saving.value = false
        }
    }
}
