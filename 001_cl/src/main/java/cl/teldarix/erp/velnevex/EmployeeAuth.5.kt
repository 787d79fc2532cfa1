package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private enum class AuthMethod { PIN, FINGERPRINT, FACE_ID }

// ─── Employee Auth Dialog ─────────────────────────────────────────────────────

@Composable
fun EmployeeAuthDialog(
    employee: SalespersonSummary,
    apiBaseUrl: String,
    accessToken: String,
    onAuthenticated: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With a single entry the selector row below is not drawn and the dialog always opens on PIN.
    val authMethods  = listOf(AuthMethod.PIN)
    // remember keeps the selection, the typed PIN and the flags across recompositions; the first
    // listed method is the initial choice.
    val selectedMethod = remember { mutableStateOf(authMethods.first()) }
    val pinInput       = remember { mutableStateOf("") }
    val pinError       = remember { mutableStateOf(false) }
    val verifying      = remember { mutableStateOf(false) }
    val bioState       = remember { mutableStateOf("idle") }
    val scope          = rememberCoroutineScope()

    // confirmButton is empty because submission happens through the PIN pad's submit action.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton    = {},
        containerColor   = Color.White,
        shape            = RoundedCornerShape(16.dp),
        text = {
            Column(
                modifier            = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Header
                Icon(Icons.Default.Security, null, tint = brandColors.success,
                    modifier = Modifier.size(40.dp))
                Text("Verificacion de identidad", color = Color(0xFF16212B),
                    fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(employee.name, color = AppColors.textSecondary, fontSize = 14.sp)

                // Method selector (shown only if more than one method available)
                if (authMethods.size > 1) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment     = Alignment.Top,
                    ) {
                        authMethods.forEach { method ->
                            val selected = selectedMethod.value == method
                            Surface(
                                modifier = Modifier.clickable {
                                    // Switching method discards any partly typed PIN and its
                                    // error, so a stale rejection never shows under another
                                    // method.
                                    selectedMethod.value = method
                                    pinInput.value = ""
                                    pinError.value = false
                                },
                                shape    = RoundedCornerShape(10.dp),
                                color    = if (selected) Color(0xFF285945) else AppColors.surfaceAlt,
                            ) {
                                // The enum constant's name is used directly as the label.
                                Text(method.name, modifier = Modifier.padding(8.dp),
                                    color = if (selected) Color.White else AppColors.textSecondary,
                                    fontSize = 12.sp)
                            }
                        }
                    }
                }

                HorizontalDivider(color = AppColors.border)

                // Content based on selected method
                when (selectedMethod.value) {
                    AuthMethod.PIN -> PinPadContent(
                        pinInput       = pinInput.value,
                        pinError       = pinError.value,
                        verifying      = verifying.value,
                        onDigit        = { d -> onPinChanged(pinInput, pinError, d) },
                        onBackspace    = { if (pinInput.value.isNotEmpty()) pinInput.value = pinInput.value.dropLast(1) },
                        onClear        = { pinInput.value = ""; pinError.value = false },
                        onSubmit       = { verifyPin(scope, verifying, onAuthenticated, apiBaseUrl, accessToken, employee, pinInput, pinError) },
                    )
                    // Both biometric branches only show a notice; starting either one switches
                    // back to PIN and resets bioState to "idle".
                    AuthMethod.FINGERPRINT -> BiometricContent(
                        label   = "Biometría no disponible: usa el PIN",
                        icon    = Icons.Default.Fingerprint,
                        state   = bioState.value,
                        onStart = { selectedMethod.value = AuthMethod.PIN; bioState.value = "idle" },
                    )
                    AuthMethod.FACE_ID -> BiometricContent(
                        label   = "Face ID no disponible: usa el PIN",
                        icon    = Icons.Default.Face,
                        state   = bioState.value,
                        onStart = { selectedMethod.value = AuthMethod.PIN; bioState.value = "idle" },
                    )
                }

                // Cancel
                Text("Cancelar", color = AppColors.textSecondary, fontSize = 12.sp,
                    modifier = Modifier.clickable { onDismiss() }.padding(8.dp))
            }
        },
    )
}

/**
 * Typing a digit after a rejection clears the error flag.
 */
private fun onPinChanged(pinInput: MutableState<String>, pinError: MutableState<Boolean>, digit: String) {
    pinInput.value = pinInput.value + digit
    pinError.value = false
}

private fun verifyPin(
    scope: CoroutineScope,
    verifying: MutableState<Boolean>,
    onAuthenticated: () -> Unit,
    apiBaseUrl: String,
    accessToken: String,
    employee: SalespersonSummary,
    pinInput: MutableState<String>,
    pinError: MutableState<Boolean>,
) {
    // The scope comes from rememberCoroutineScope, so this job is cancelled if the dialog leaves
    // composition before the call returns.
    scope.launch {
        verifying.value = true
        try {
            val ok = withContext(Dispatchers.IO) {
                // The request runs on Dispatchers.IO so it never blocks the main thread; a new
                // client is built for each submit, and its token lambda returns the token this
                // dialog was given.
                ErpClient(apiBaseUrl) { accessToken }.verifySalespersonPin(employee.id, pinInput.value)
            }
            // withContext has returned by this point, so onAuthenticated and the state writes run
            // on the scope's own dispatcher, not on IO.
            if (ok) onAuthenticated()
            else { pinError.value = true; pinInput.value = "" }
        } catch (_: Exception) {
            // Any exception, such as a network failure, is shown exactly like a rejected PIN: the
            // error flag is set and the typed digits are cleared.
            pinError.value = true; pinInput.value = ""
        } finally {
            // Runs after success, rejection and exceptions alike, so the verifying flag is always
            // reset once the call ends.
            verifying.value = false
        }
    }
}
