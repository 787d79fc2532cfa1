/*
 * Clears a salesperson's PIN through ErpApi and reports the result into shared Compose state.
 * Success sets a message and runs the caller's callback, while failure stores the exception
 * message or a fallback text.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.removeSalespersonPin(
    apiBaseUrl: String,
    accessToken: String?,
    employee: SalespersonSummary,
    onSuccess: () -> Unit,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    runCatching {
        // An empty PIN removes the salesperson's PIN
        ErpApi.setSalespersonPin(
            baseUrl = apiBaseUrl,
            accessToken = accessToken.orEmpty(),
            salespersonId = employee.id,
            pin = "",
        )
    }.onSuccess {
        successMessage.value = "PIN eliminado"
        onSuccess()
    }.onFailure { error ->
        errorMessage.value = error.message ?: "Error al quitar PIN"
    }
    // Runs after either branch, so the loading flag is cleared whether the request succeeded or
    // failed.
    loading.value = false
}
