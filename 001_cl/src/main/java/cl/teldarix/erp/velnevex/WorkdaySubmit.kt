/*
 * Opens a workday, or closes the given one when isOpen is true and workday is present, through
 * ErpApi, converting the typed cash text to cents. On success, or on an offline failure after
 * queuing the same request locally, it calls onSuccess; other failures put a message in
 * errorMessage. loading is set to false once either outcome is handled.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun submitWorkday(
    isOpen: Boolean,
    workday: WorkdaySummary?,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    siteId: String,
    openingCashText: MutableState<String>,
    closingCashText: MutableState<String>,
    closingNote: MutableState<String>,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>,
    onSuccess: () -> Unit,
) {
    runCatching {
        if (isOpen && workday != null) {
            // Text is parsed as whole units, so "150" becomes 15000 cents, while blank or decimal
            // text such as "12.5" falls back to 0.
            val closingCents = (closingCashText.value.toLongOrNull() ?: 0L) * 100L
            ErpApi.closeWorkday(
                baseUrl = apiBaseUrl,
                accessToken = bootstrap.login.accessToken,
                sessionId = workday.id,
                closingCashCents = closingCents,
                note = closingNote.value,
                businessId = businessId,
            )
        } else {
            val openingCents = (openingCashText.value.toLongOrNull() ?: 0L) * 100L
            ErpApi.openWorkday(
                baseUrl = apiBaseUrl,
                accessToken = bootstrap.login.accessToken,
                linkedSiteId = siteId,
                openingCashCents = openingCents,
                businessId = businessId,
            )
        }
    }.onSuccess {
        onSuccess()
    }.onFailure { error ->
        if (isOfflineFailure(error)) {
            // Offline: queue the request for later sync and treat it as done.
            if (isOpen && workday != null) {
                val closingCents = (closingCashText.value.toLongOrNull() ?: 0L) * 100L
                // A null businessId is queued as an empty string.
                enqueueWorkdayClose(businessId ?: "", workday.id, closingCents, closingNote.value)
            } else {
                val openingCents = (openingCashText.value.toLongOrNull() ?: 0L) * 100L
                enqueueWorkdayOpen(businessId ?: "", siteId, openingCents)
            }
            onSuccess()
        } else {
            // Falls back to a fixed Spanish message when the error carries none.
            errorMessage.value = error.message ?: "Error al gestionar jornada"
        }
    }
    loading.value = false
}
