/*
 * Supports an employee PIN check: a chip shows an authentication method's icon and label, digit
 * entry builds a PIN in shared state, and verification posts that PIN to the server. The
 * MutableState holders link the two steps: entry fills pinInput and clears pinError, while
 * verification reads pinInput, toggles verifying, and on failure sets pinError and empties the
 * PIN.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Composable
private fun authMethodChip(method: AuthMethod, sel: Boolean) {
    // Selected chips draw icon and text in white, and unselected ones use the theme's secondary
    // text color.
    val fg     = if (sel) Color.White            else AppColors.textSecondary
    Row(
        modifier = Modifier
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            method.icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = fg
        )
        Text(
            text       = method.label,
            color      = fg,
            fontSize   = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

private fun onPinDigitEntered(
    pinInput:  MutableState<String>,
    pinError:  MutableState<Boolean>,
    digit:     String
) {
    // The PIN holds at most 6 digits
    if (pinInput.value.length < 6) {
        // Digits append in typing order; for example "12345" plus "6" gives "123456", and later
        // digits are then ignored.
        pinInput.value = pinInput.value + digit
        // Typing a new digit hides the previous failure state.
        pinError.value = false
    }
}

private fun startVerification(
    scope:           CoroutineScope,
    apiBaseUrl:      String,
    accessToken:     String,
    employee:        SalespersonSummary,
    pinInput:        MutableState<String>,
    pinError:        MutableState<Boolean>,
    verifying:       MutableState<Boolean>,
    onAuthenticated: () -> Unit
) {
    verifying.value = true
    // pinInput is read when the coroutine body runs, not at the moment this function is called.
    scope.launch {
        try {
            val body = JsonObject(mapOf("pin" to JsonPrimitive(pinInput.value)))
            ErpApi.apiMutation(
                baseUrl     = apiBaseUrl,
                accessToken = accessToken,
                businessId  = "",
                method      = "POST",
                path        = "/salesperson/${employee.id}/auth",
                bodyJson    = apiJson.encodeToString(JsonObject.serializer(), body)
            )
            // This is reached only if apiMutation returns without throwing, and its result is not
            // inspected.
            onAuthenticated()
        } catch (e: ApiException) {
            // A failed attempt empties the PIN, so the next try starts from zero digits.
            pinError.value = true
            pinInput.value = ""
        } catch (_: Exception) {
            pinError.value = true
            pinInput.value = ""
        } finally {
            // Because this runs in finally, verifying returns to false after success and after
            // every caught failure.
            verifying.value = false
        }
    }
}
