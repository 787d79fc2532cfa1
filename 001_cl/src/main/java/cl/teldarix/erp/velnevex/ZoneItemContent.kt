/*
 * Renders the KDS zone card for one list index and wires up its edit, toggle and delete actions.
 * Edit only places the zone in the shared editing state. Toggle and delete launch ErpApi calls on
 * the given scope and set the shared saving flag around each call. They then replace the zone list
 * with the server's response or store an error message. Cards built by one instance share these
 * state holders, so a request from any card makes saving true for all of them.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ZoneItemContent(
    private val items: List<KdsZoneConfig>,
    private val coroutineScope: CoroutineScope,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val savingState: MutableState<Boolean>,
    private val editingZoneState: MutableState<KdsZoneConfig?>,
    private val errorMessageState: MutableState<String?>,
    private val zonesState: MutableState<List<KdsZoneConfig>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items. The card's zone comes from this captured list, not from
        // zonesState.
        val zone = items[index]
        val saving = savingState.value
        KdsZoneCard(
            zone,
            saving,
            // lambdas remembered per zone
            remember(zone) {
                {
                    editingZoneState.value = zone
                }
            },
            remember(coroutineScope, apiBaseUrl, accessToken, businessId, zone) {
                {
                    coroutineScope.launch {
                        savingState.value = true
                        runCatching {
                            ErpApi.updateKdsZone(
                                apiBaseUrl,
                                accessToken,
                                businessId,
                                zone.id,
                                zone.name,
                                zone.stationFilter,
                                !zone.isActive
                            )
                        }
                            .onSuccess { zonesState.value = it }
                            .onFailure { e ->
                                errorMessageState.value = e.message ?: "Error al actualizar zona"
                            }
                        // Reset after success or failure, since runCatching does not rethrow.
                        savingState.value = false
                    }
                }
            },
            remember(coroutineScope, apiBaseUrl, accessToken, businessId, zone) {
                {
                    coroutineScope.launch {
                        savingState.value = true
                        runCatching {
                            ErpApi.deleteKdsZone(apiBaseUrl, accessToken, businessId, zone.id)
                        }
                            .onSuccess { zonesState.value = it }
                            .onFailure { e ->
                                errorMessageState.value = e.message ?: "Error al eliminar zona"
                            }
                        savingState.value = false
                    }
                }
            }
        )
    }
}
