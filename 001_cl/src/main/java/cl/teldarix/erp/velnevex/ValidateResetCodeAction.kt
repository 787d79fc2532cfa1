/*
 * Checks the entered code with the server before the new-password form is shown. Success moves
 * step to "reset", and failure leaves step as it was, with an error.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun validateResetCodeAction(
    apiBaseUrl: String,
    email: String,
    codeInput: MutableState<String>,
    stepLoading: MutableState<Boolean>,
    stepError: MutableState<String?>,
    stepNotice: MutableState<String?>,
    step: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
) {
        runCatching { ErpApi.validateResetCode(apiBaseUrl, email, codeInput.value) }
            .onSuccess {
                stepLoading.value = false
                stepError.value = null
                stepNotice.value = null
                step.value = "reset"
                // Both password fields are emptied so "reset" never opens with earlier text, and
                // any notice from the previous step is cleared too.
                newPassword.value = ""
                confirmPassword.value = ""
            }
            .onFailure {
                stepLoading.value = false
                stepError.value = it.message ?: "Código inválido o expirado."
            }
    }
