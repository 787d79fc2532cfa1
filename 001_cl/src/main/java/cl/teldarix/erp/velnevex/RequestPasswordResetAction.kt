/*
 * Asks the server to send a reset code for the email and reports the result through the caller's
 * Compose state holders, which drive the password-reset screen.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun requestPasswordResetAction(
    apiBaseUrl: String,
    email: String,
    stepLoading: MutableState<Boolean>,
    stepNotice: MutableState<String?>,
    stepError: MutableState<String?>,
    step: MutableState<String>,
    codeInput: MutableState<String>,
) {
        runCatching { ErpApi.requestPasswordReset(apiBaseUrl, email) }
            .onSuccess {
                stepLoading.value = false
                stepNotice.value = "Si el correo está registrado, recibirás un código de verificación."
                stepError.value = null
                // Moving to "code" with an empty input starts the next step fresh, while failure
                // leaves step unchanged so the user can retry.
                step.value = "code"
                codeInput.value = ""
            }
            .onFailure {
                stepLoading.value = false
                stepError.value = it.message ?: "No se pudo enviar el código. Intenta de nuevo."
            }
    }
