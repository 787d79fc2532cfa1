/*
 * Deletes one reservation through ErpApi, then updates the shared list, toast and sync-error state
 * for the screen.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun deleteReservationAndRefresh(apiBaseUrl: String, token: String, bizId: String, id: String, reservations: MutableState<List<ErpReservationInfo>>, toast: MutableState<Pair<String, Boolean>?>, syncError: MutableState<String?>) {
    // A thrown exception counts as failure, the same as a false result.
    val ok = runCatching { ErpApi.deleteReservation(apiBaseUrl, token, bizId, id) }.getOrElse { false }
    if (ok) {
        // Drop the reservation locally before reloading the list from the server.
        reservations.value = reservations.value.filterNot { it.id == id }
        // The toast's Boolean flags an error: false here, true on failure.
        toast.value = "Reserva eliminada" to false
        refreshReservations(bizId, apiBaseUrl, token, reservations, syncError)
    } else toast.value = "No se pudo eliminar" to true
}
