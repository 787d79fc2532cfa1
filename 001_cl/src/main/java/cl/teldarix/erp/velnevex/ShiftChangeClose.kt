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
    // Close must finish before the open runs; a throw from either call ends up in the same failure
    // handling.
    val result = runCatching {
        ErpApi.closeWorkday(
            apiBaseUrl,
            bootstrap.login.accessToken,
            activeWorkday.id,
            countedCentsState.value,
            "Cambio de turno" + if (handoverNoteState.value.isNotBlank()) ": " + handoverNoteState.value else "",
            businessId
        )
        // The counted cash of the closing shift becomes the opening amount of the next one.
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
            // Queue the close and the reopen so they are synced later
            enqueueWorkdayClose(
                businessId.orEmpty(),
                activeWorkday.id,
                countedCentsState.value,
                "Cambio de turno" + if (handoverNoteState.value.isNotBlank()) ": " + handoverNoteState.value else ""
            )
            enqueueWorkdayOpen(businessId.orEmpty(), siteId, countedCentsState.value)
            // Offline counts as success: both requests were queued in close-then-open order.
            onSuccess()
        } else {
            errorState.value = error.message ?: "No se pudo completar el cambio de turno."
        }
    }
    // Cleared on every outcome.
    loadingState.value = false
}
