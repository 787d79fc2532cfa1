/*
 * Saves the reservation form. If editingReservation holds a reservation, the data map is sent as
 * an update for its id; otherwise its fields are used to create one. The saving flag stays true
 * while the API call runs. A failed save shows an error toast and leaves the dialog and editing
 * state as they were, so the form stays open. A successful save shows a toast, reloads the list,
 * closes the dialog and clears the editing state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

suspend fun saveReservation(
    saving: MutableState<Boolean>,
    editingReservation: MutableState<ErpReservationInfo?>,
    apiBaseUrl: String,
    token: String,
    bizId: String,
    data: Map<String, String>,
    toast: MutableState<Pair<String, Boolean>?>,
    reservations: MutableState<List<ErpReservationInfo>>,
    syncError: MutableState<String?>,
    showCreateDialog: MutableState<Boolean>
) {
    saving.value = true
    // Read once so the branch taken and the toast wording rely on the same value, even if the
    // state changes during the call.
    val editing = editingReservation.value
    // null marks a failed save
    val saved = runCatching {
        if (editing != null) {
            if (ErpApi.updateReservation(apiBaseUrl, token, bizId, editing.id, data)) true else null
        } else {
            // A missing key is sent as an empty string, while linkedTableId is passed as null.
            val created = ErpApi.createReservation(
                baseUrl = apiBaseUrl,
                accessToken = token,
                businessId = bizId,
                title = data["title"].orEmpty(),
                startsAt = data["startsAt"].orEmpty(),
                endsAt = data["endsAt"].orEmpty(),
                customerName = data["customerName"].orEmpty(),
                customerPhone = data["customerPhone"].orEmpty(),
                employeeId = data["employeeId"].orEmpty(),
                employeeName = data["employeeName"].orEmpty(),
                serviceType = data["serviceType"].orEmpty(),
                notes = data["notes"].orEmpty(),
                "",
                linkedTableId = data["linkedTableId"]
            )
            created != null
        }
    }.getOrNull()

    // This is reset before the result is checked, so both outcomes clear it.
    saving.value = false
    if (saved == null) {
        toast.value = "No se pudo guardar la reserva" to true
        return
    }
    toast.value = (if (editing != null) "Reserva actualizada" else "Reserva creada") to false
    refreshReservations(bizId, apiBaseUrl, token, reservations, syncError)
    showCreateDialog.value = false
    editingReservation.value = null
}
