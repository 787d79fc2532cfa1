/*
 * Saves the edited name, email and role of one salesperson through ErpApi, reading them from the
 * form's MutableState fields. Success sets successMessage and runs onSuccess, while failure puts
 * the exception message, or a fallback, in errorMessage.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.updateSalesperson(
    apiBaseUrl: String,
    accessToken: String?,
    employee: SalespersonSummary,
    editName: MutableState<String>,
    editEmail: MutableState<String>,
    editRole: MutableState<String>,
    onSuccess: () -> Unit,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    runCatching {
        // Name and email are trimmed, so " Ventas " is sent as "Ventas", but role is passed
        // unchanged.
        ErpApi.updateSalesperson(
            baseUrl = apiBaseUrl,
            accessToken = accessToken.orEmpty(),
            salespersonId = employee.id,
            name = editName.value.trim(),
            email = editEmail.value.trim(),
            role = editRole.value,
        )
    }.onSuccess {
        successMessage.value = "Empleado actualizado"
        onSuccess()
    }.onFailure { error ->
        errorMessage.value = error.message ?: "Error al actualizar empleado"
    }
    // Runs after either outcome, so the form's loading flag is reset.
    loading.value = false
}
