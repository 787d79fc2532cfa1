/*
 * Sends the PIN typed into pinInput to ErpApi for one salesperson. Success moves the shared step
 * state to "done" and calls onSuccess, while failure fills errorMessage.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.saveSalespersonPin(
    apiBaseUrl: String,
    accessToken: String?,
    employee: SalespersonSummary,
    pinInput: MutableState<String>,
    onSuccess: () -> Unit,
    step: MutableState<String>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    runCatching {
        // The PIN goes out exactly as typed with no trimming, and a null token is sent as an empty
        // string.
        ErpApi.setSalespersonPin(
            baseUrl = apiBaseUrl,
            accessToken = accessToken.orEmpty(),
            salespersonId = employee.id,
            pin = pinInput.value,
        )
    }.onSuccess {
        step.value = "done"
        onSuccess()
    }.onFailure { error ->
        errorMessage.value = error.message ?: "Error al guardar PIN"
    }
    // Cleared after both outcomes.
    loading.value = false
}
