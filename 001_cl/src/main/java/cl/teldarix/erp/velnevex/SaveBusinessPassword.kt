/*
 * Saves the new PIN as the business's accessPin field and applies the result to UI state. On
 * success it marks the PIN saved and clears both PIN fields. On failure it stores the error
 * message.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun saveBusinessPassword(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    newPin: MutableState<String>,
    saved: MutableState<Boolean>,
    confirmPin: MutableState<String>,
    saving: MutableState<Boolean>,
    error: MutableState<String>,
) {
    runCatching {
        ErpApi.updateBusiness(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            updates = mapOf("accessPin" to newPin.value),
        )
    }.onSuccess {
        saved.value = true
        newPin.value = ""
        confirmPin.value = ""
        saving.value = false
    }.onFailure { throwable ->
        error.value = throwable.message ?: "Error al guardar"
        // saving is reset on both branches, so the busy flag never stays set after a call.
        saving.value = false
    }
}
