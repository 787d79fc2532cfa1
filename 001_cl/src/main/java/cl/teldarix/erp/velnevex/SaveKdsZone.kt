/*
 * Saves a zone's new name and station through ErpApi, keeping its current active flag, and writes
 * the outcome into shared Compose state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun saveKdsZone(
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    zone: KdsZoneConfig,
    name: String,
    station: String,
    zones: MutableState<List<KdsZoneConfig>>,
    editingZone: MutableState<KdsZoneConfig?>,
) {
    saving.value = true
    error.value = null
    // Exceptions are caught here. On success the returned list replaces zones and the editor
    // closes. On failure, error gets the message.
    runCatching {
        ErpApi.updateKdsZone(
            apiBaseUrl,
            accessToken,
            businessId,
            zone.id,
            name,
            station,
            zone.isActive,
        )
    }.onSuccess { updated ->
        zones.value = updated
        editingZone.value = null
    }.onFailure { e -> error.value = e.message ?: "Error al guardar" }
    // Cleared after either outcome.
    saving.value = false
}
