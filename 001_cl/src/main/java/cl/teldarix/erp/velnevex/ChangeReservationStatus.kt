/*
 * Sends a status change for one reservation to the ERP API. On success it patches the matching
 * entry in the shared reservations state, shows a non-error toast and reloads the list from the
 * server. On failure it only shows an error toast.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

suspend fun changeReservationStatus(
    apiBaseUrl: String,
    token: String,
    bizId: String,
    id: String,
    status: String,
    reservations: MutableState<List<ErpReservationInfo>>,
    toast: MutableState<Pair<String, Boolean>?>,
    syncError: MutableState<String?>
) {
    // An exception thrown by the call is treated the same as a false result.
    val updated = runCatching {
        ErpApi.updateReservation(apiBaseUrl, token, bizId, id, mapOf("status" to status))
    }.getOrDefault(false)

    if (updated) {
        reservations.value = reservations.value.map {
            if (it.id == id) it.copy(status = status) else it
        }
        toast.value = "Estado actualizado" to false
        refreshReservations(bizId, apiBaseUrl, token, reservations, syncError)
    } else {
        toast.value = "No se pudo actualizar el estado" to true
    }
}
