/*
 * Sends the emailed code and the new password to the server. On success, the flow returns to the
 * "login" step with every code and password field emptied, including the caller's own login
 * password through onPasswordChange.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun resetPasswordWithCodeAction(
    apiBaseUrl: String,
    email: String,
    codeInput: MutableState<String>,
    newPassword: MutableState<String>,
    onPasswordChange: (String) -> Unit,
    stepLoading: MutableState<Boolean>,
    step: MutableState<String>,
    confirmPassword: MutableState<String>,
    stepNotice: MutableState<String?>,
    stepError: MutableState<String?>,
) {
        runCatching { ErpApi.resetPasswordWithCode(apiBaseUrl, email, codeInput.value, newPassword.value) }
            .onSuccess {
                stepLoading.value = false
                step.value = "login"
                onPasswordChange("")
                codeInput.value = ""
                newPassword.value = ""
                confirmPassword.value = ""
                stepNotice.value = "¡Contraseña actualizada! Ya puedes iniciar sesión."
                stepError.value = null
            }
            .onFailure {
                // On failure, only the loading flag and the error change, so the step, the code
                // and the typed passwords stay in place for a retry.
                stepLoading.value = false
                stepError.value = it.message ?: "No se pudo actualizar la contraseña."
            }
    }
