/*
 * Lets the user set or change the business's access PIN. Two digit-only fields feed a button that
 * checks they match and then starts saveBusinessPassword in a coroutine, passing along the
 * screen's saved, saving and error states. The screen reloads through onReload only if saved is
 * true once that call returns.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors
import kotlinx.coroutines.launch

/** PIN de acceso del negocio: quien elige el negocio debe ingresarlo. */
@Composable
internal fun SecurityScreen(apiBaseUrl: String, bootstrap: ErpBootstrap, businessId: String, onReload: () -> Unit, onBack: () -> Unit) {
    // This is null when the id is not among the bootstrap businesses; the text below then shows
    // the "no PIN" message, because only hasAccessPin == true picks the other one.
    val business = bootstrap.businesses.firstOrNull { it.id == businessId }
    val newPin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val saved = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().padding(16.dp).widthIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SettingsHeader("Seguridad", onBack)
        Text(
            if (business?.hasAccessPin == true) "El negocio tiene PIN de acceso. Ingresa uno nuevo para cambiarlo."
            else "El negocio no tiene PIN de acceso. Define uno de 4 a 6 dígitos.",
            color = AppColors.textSecondary,
        )
        // Both fields share one builder. The test tag is picked by identity (===) on the state
        // object, so the two fields can be told apart even when they hold the same text.
        listOf(newPin to "Nuevo PIN", confirmPin to "Confirmar PIN").forEach { (state, label) ->
            OutlinedTextField(
                value = state.value,
                onValueChange = { v -> if (v.length <= 6) state.value = v.filter { it.isDigit() }; saved.value = false; error.value = "" },
                label = { Text(label) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.testTag(if (state === newPin) "new-pin" else "confirm-pin"),
            )
        }
        // Only the lower bound of 4 digits is checked here; the 6-digit upper bound comes from
        // onValueChange, which drops any edit longer than 6 characters. The `if` there guards only
        // the assignment, so every keystroke clears saved and error, even a rejected one.
        Button(
            enabled = !saving.value && newPin.value.length >= 4,
            onClick = {
                if (newPin.value != confirmPin.value) {
                    // A mismatch returns before saving is set, so no request is sent and the
                    // button stays enabled.
                    error.value = "Los PIN no coinciden"
                    return@Button
                }
                saving.value = true
                error.value = ""
                scope.launch {
                    // The state holders are passed to saveBusinessPassword as they are. The reload
                    // is decided by reading saved after the call returns.
                    saveBusinessPassword(apiBaseUrl, bootstrap.login.accessToken, businessId, newPin, saved, confirmPin, saving, error)
                    if (saved.value) onReload()
                }
            },
        ) { Text(if (saving.value) "Guardando…" else "Guardar PIN") }
        // A success and an error message can both show at once; nothing here makes them exclusive.
        if (saved.value) Text("PIN del negocio guardado", color = brandColors.success)
        if (error.value.isNotBlank()) Text(error.value, color = brandColors.error)
    }
}
