package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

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
    runCatching {
        ErpApi.closeWorkday(
            baseUrl = apiBaseUrl,
            accessToken = bootstrap.login.accessToken,
            id = activeWorkday.id,
            closingAmount = counted,
            note = "Cambio de turno${if (handoverNote.value.isNotBlank()) ": ${handoverNote.value}" else ""}",
            businessId = businessId,
        )
        // The new shift opens with the counted closing amount, and only after the close call
        // returns without throwing.
        ErpApi.openWorkday(
            baseUrl = apiBaseUrl,
            accessToken = bootstrap.login.accessToken,
            siteId = siteId,
            openingAmount = counted,
            businessId = businessId,
        )
    }.onSuccess {
        onSuccess()
    }.onFailure { failure ->
        // Without a connection, queue the close and reopen so they sync later.
        if (isOfflineFailure(failure)) {
            enqueueWorkdayClose(
                businessId.orEmpty(),
                activeWorkday.id,
                counted,
                "Cambio de turno${if (handoverNote.value.isNotBlank()) ": ${handoverNote.value}" else ""}",
            )
            enqueueWorkdayOpen(businessId.orEmpty(), siteId, counted)
            // Queued work counts as success, so errorMessage stays unchanged offline.
            onSuccess()
            return@onFailure
        }
        errorMessage.value = failure.message ?: "Error en cambio de turno"
    }
    // return@onFailure leaves only the lambda, so loading is cleared on success, offline and error
    // paths alike.
    loading.value = false
}
