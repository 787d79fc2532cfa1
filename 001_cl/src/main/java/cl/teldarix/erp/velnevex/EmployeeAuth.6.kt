package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the business access PIN dialog: header, PIN pad and cancel action. */
@Composable
private fun BusinessAccessPinDialogContent(
    businessName: String,
    scope: CoroutineScope,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onVerified: () -> Unit,
    onDismiss: () -> Unit,
    pinInput: MutableState<String>,
    pinError: MutableState<Boolean>,
    verifying: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            tint = brandColors.success,
            modifier = Modifier.size(40.dp)
        )
        Text(
            "Acceso al negocio",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF16212B)
        )
        Text(
            businessName,
            fontSize = 14.sp,
            color = AppColors.textSecondary
        )

        HorizontalDivider(color = AppColors.border)

        PinPadContent(
            pinInput = pinInput.value,
            pinError = pinError.value,
            verifying = verifying.value,
            onDigit = { digit ->
                // The PIN holds at most 6 digits
                if (pinInput.value.length < 6) {
                    pinInput.value += digit
                    // Typing a digit hides the previous error. Backspace leaves the error shown;
                    // only a new digit or clear hides it.
                    pinError.value = false
                }
            },
            onBackspace = {
                if (pinInput.value.isNotEmpty()) {
                    pinInput.value = pinInput.value.dropLast(1)
                }
            },
            onClear = {
                pinInput.value = ""
                pinError.value = false
            },
            onVerify = {
                verifying.value = true
                scope.launch {
                    try {
                        // The PIN is read when the coroutine runs, not when the button was
                        // pressed. A rejected PIN is cleared so the next attempt starts from an
                        // empty pad.
                        if (verifyBusinessAccessPin(apiBaseUrl, accessToken, businessId, pinInput.value)) {
                            onVerified()
                        } else {
                            pinError.value = true
                            pinInput.value = ""
                        }
                    } catch (_: Exception) {
                        // Any exception from the check is shown the same way as a wrong PIN, and
                        // the entry is cleared.
                        pinError.value = true
                        pinInput.value = ""
                    } finally {
                        // This runs on success, rejection and exception alike, so the pad never
                        // stays stuck in the verifying state.
                        verifying.value = false
                    }
                }
            }
        )

        // Clickable is applied before padding, so the 8dp padding counts as part of the tap area.
        Text(
            "Cancelar",
            fontSize = 12.sp,
            color = AppColors.textSecondary,
            modifier = Modifier.clickable(onClick = onDismiss).padding(8.dp)
        )
    }
}
