package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one zone card and wires its edit, toggle and delete actions to shared screen state.
 */
internal class ZoneItemContent(
    private val items: List<KdsZoneConfig>,
    private val coroutineScope: CoroutineScope,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val savingDelegate: MutableState<Boolean>,
    private val editingZoneDelegate: MutableState<KdsZoneConfig?>,
    private val errorMessageDelegate: MutableState<String?>,
    private val zonesDelegate: MutableState<List<KdsZoneConfig>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val zone = items[index]
        // Reading this state here recomposes the card whenever saving changes.
        val saving = savingDelegate.value
        KdsZoneCard(
            zone,
            saving,
            // lambdas remembered per zone
            remember(zone) {
                {
                    editingZoneDelegate.value = zone
                }
            },
            remember(coroutineScope, apiBaseUrl, accessToken, businessId, zone) {
                {
                    // Toggles only the active flag; name and stations are resent unchanged.
                    coroutineScope.launch {
                        savingDelegate.value = true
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
                            .onSuccess { zonesDelegate.value = it }
                            .onFailure { e ->
                                errorMessageDelegate.value = e.message ?: "Error al actualizar zona"
                            }
                        // Cleared after success or failure, so the cards become enabled again.
                        savingDelegate.value = false
                    }
                }
            },
            remember(coroutineScope, apiBaseUrl, accessToken, businessId, zone) {
                {
                    coroutineScope.launch {
                        savingDelegate.value = true
                        runCatching {
                            // The server returns the remaining zones, which replace the local
                            // list.
                            ErpApi.deleteKdsZone(apiBaseUrl, accessToken, businessId, zone.id)
                        }
                            .onSuccess { zonesDelegate.value = it }
                            .onFailure { e ->
                                errorMessageDelegate.value = e.message ?: "Error al eliminar zona"
                            }
                        savingDelegate.value = false
                    }
                }
            }
        )
    }
}
