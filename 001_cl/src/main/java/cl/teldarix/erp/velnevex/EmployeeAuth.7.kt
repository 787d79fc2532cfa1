package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun businessAccessPinDialogPinInput(pinInput: MutableState<String>): String {
    return pinInput.value
}

fun setBusinessAccessPinDialogPinInput(pinInput: MutableState<String>, value: String) {
    // Writing MutableState.value recomposes every composable that read it, so the pad updates
    // without other signalling.
    pinInput.value = value
}

private fun businessAccessPinDialogPinError(pinError: MutableState<Boolean>): Boolean {
    return pinError.value
}

fun setBusinessAccessPinDialogPinError(pinError: MutableState<Boolean>, value: Boolean) {
    pinError.value = value
}

private fun businessAccessPinDialogVerifying(verifying: MutableState<Boolean>): Boolean {
    return verifying.value
}

fun setBusinessAccessPinDialogVerifying(verifying: MutableState<Boolean>, value: Boolean) {
    verifying.value = value
}

@Composable
private fun recomposeBusinessAccessPinDialog(businessName        : String,
                                              apiBaseUrl          : String,
                                              accessToken         : String,
                                              businessId          : String,
                                              onVerified          : () -> Unit,
                                              onDismiss           : () -> Unit) {
    // Arguments are positional and four of them are Strings, so this order must match
    // BusinessAccessPinDialog's parameters exactly; a swap still compiles.
    BusinessAccessPinDialog(
        businessName, apiBaseUrl, accessToken, businessId, onVerified, onDismiss,
    )
}

@Composable
private fun pinPadEntryText(d: String) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            text       = d,
            fontSize   = 20.sp,
            fontWeight = FontWeight.SemiBold,
            color      = Color(0xFF16212B),
        )
    }
}

@Composable
private fun RowScope.pinPadVerifyContent(verifying: Boolean) {
    // While verifying, the spinner replaces the label so the row shows one state at a time.
    if (verifying) CircularProgressIndicator(
        Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp,
    )
    else Text("VERIFICAR", fontWeight = FontWeight.Bold, fontSize = 14.sp)
}

@Composable
private fun recomposePinPadContent(pinInput  : String,
                                    pinError  : Boolean,
                                    verifying : Boolean,
                                    onDigit   : (String) -> Unit,
                                    onDelete  : () -> Unit,
                                    onClear   : () -> Unit,
                                    onConfirm : () -> Unit) {
    // Positional call, so the order must track PinPadContent's parameters; the three Booleans or
    // callbacks could swap unnoticed.
    PinPadContent(
        pinInput, pinError, verifying, onDigit, onDelete, onClear, onConfirm,
    )
}

@Composable
private fun recomposeBiometricContent(label   : String,
                                       icon    : ImageVector,
                                       state   : String,
                                       onStart : () -> Unit) {
    // Positional call; keep this order in step with BiometricContent's parameters.
    BiometricContent(
        label, icon, state, onStart,
    )
}
