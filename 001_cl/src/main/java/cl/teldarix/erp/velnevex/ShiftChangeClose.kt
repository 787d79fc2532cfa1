/*
 * Performs a shift change by closing the active workday with the counted cash and then opening a
 * new one at the same site with that same amount as its opening cash. Both calls run inside
 * runCatching, and a local flag records whether the close already reached the server. On an
 * offline failure the steps not yet applied are queued and the caller's success callback still
 * runs. Any other failure writes a message into the error state. The loading state is cleared
 * after either outcome. The two functions do the same work and differ in whether the counted
 * amount is read from state or passed in.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

suspend fun closeShiftChange(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    activeWorkday: WorkdaySummary,
    businessId: String?,
    siteId: String,
    countedCentsState: MutableState<Long>,
    handoverNoteState: MutableState<String>,
    onSuccess: () -> Unit,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>
) {
    // Set only after closeWorkday returns, so a failure in openWorkday does not queue a second
    // close for a workday that is already closed.
    var closed = false
    val result = runCatching {
        // The note is "Cambio de turno" alone when the handover note is blank, or for example
        // "Cambio de turno: caja ok" when one was typed.
        ErpApi.closeWorkday(
            apiBaseUrl,
            bootstrap.login.accessToken,
            activeWorkday.id,
            countedCentsState.value,
            "Cambio de turno" + if (handoverNoteState.value.isNotBlank()) ": " + handoverNoteState.value else "",
            businessId
        )
        closed = true
        ErpApi.openWorkday(
            apiBaseUrl,
            bootstrap.login.accessToken,
            siteId,
            countedCentsState.value,
            businessId
        )
    }
    result.onSuccess { onSuccess() }
    result.onFailure { error ->
        if (isOfflineFailure(error)) {
            // Queue the requests that did not reach the server so they are synced later
            if (!closed) enqueueWorkdayClose(
                businessId.orEmpty(),
                activeWorkday.id,
                countedCentsState.value,
                "Cambio de turno" + if (handoverNoteState.value.isNotBlank()) ": " + handoverNoteState.value else ""
            )
            // The open is queued in both offline cases, because when a failure occurs the open has
            // either failed or not run yet.
            enqueueWorkdayOpen(businessId.orEmpty(), siteId, countedCentsState.value)
            // Offline counts as success: pending requests were queued in close-then-open order.
            onSuccess()
        } else {
            errorState.value = error.message ?: "No se pudo completar el cambio de turno."
        }
    }
    loadingState.value = false
}

internal suspend fun shiftChangeClose(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    activeWorkday: WorkdaySummary,
    counted: Long,
    businessId: String?,
    siteId: String,
    handoverNote: MutableState<String>,
    onSuccess: () -> Unit,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    var closed = false
    runCatching {
        ErpApi.closeWorkday(
            baseUrl = apiBaseUrl,
            accessToken = bootstrap.login.accessToken,
            sessionId = activeWorkday.id,
            closingCashCents = counted,
            note = "Cambio de turno${if (handoverNote.value.isNotBlank()) ": ${handoverNote.value}" else ""}",
            businessId = businessId,
        )
        closed = true
        ErpApi.openWorkday(
            baseUrl = apiBaseUrl,
            accessToken = bootstrap.login.accessToken,
            linkedSiteId = siteId,
            openingCashCents = counted,
            businessId = businessId,
        )
    }.onSuccess {
        onSuccess()
    }.onFailure { failure ->
        // Without a connection, queue the requests not yet applied so they sync later.
        if (isOfflineFailure(failure)) {
            if (!closed) enqueueWorkdayClose(
                businessId.orEmpty(),
                activeWorkday.id,
                counted,
                "Cambio de turno${if (handoverNote.value.isNotBlank()) ": ${handoverNote.value}" else ""}",
            )
            enqueueWorkdayOpen(businessId.orEmpty(), siteId, counted)
            onSuccess()
            // Returns early, so an offline shift change leaves the error state untouched.
            return@onFailure
        }
        errorMessage.value = failure.message ?: "Error en cambio de turno"
    }
    loading.value = false
}
