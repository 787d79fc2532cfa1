package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Dimmed full-screen scrim with a centred card that asks for the business access PIN.
 * Tapping the scrim dismisses the dialog.
 */
@Composable
fun BusinessAccessPinDialog(
    businessName: String,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onVerified: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Plain remember, not rememberSaveable: typed digits and the error flag are lost on
    // configuration change.
    var pinInput by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf(false) }
    var verifying by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onDismiss),
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 380.dp)
                .align(Alignment.Center),
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                androidx.compose.material3.Text(
                    text = androidx.compose.ui.platform.LocalContext.current.getString(R.string.employee_auth_business_pin_title, businessName),
                    style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )

                androidx.compose.material3.Text(
                    text = androidx.compose.ui.platform.LocalContext.current.getString(R.string.employee_auth_business_pin_prompt),
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                )

                androidx.compose.material3.OutlinedTextField(
                    value = pinInput,
                    onValueChange = { newValue ->
                        if (newValue.length <= 6) {
                            // The length check runs on the raw edit before non-digits are
                            // stripped, so a paste longer than six characters is dropped whole,
                            // even if it holds six digits or fewer. An accepted edit like "12a4"
                            // is kept as "124". Any accepted edit also clears the error.
                            pinInput = newValue.filter { it.isDigit() }
                            pinError = false
                        }
                    },
                    label = { androidx.compose.material3.Text(androidx.compose.ui.platform.LocalContext.current.getString(R.string.employee_auth_business_pin_label)) },
                    placeholder = { androidx.compose.material3.Text(androidx.compose.ui.platform.LocalContext.current.getString(R.string.employee_auth_business_pin_placeholder)) },
                    singleLine = true,
                    isError = pinError,
                    supportingText = if (pinError) {
                        { androidx.compose.material3.Text(text = androidx.compose.ui.platform.LocalContext.current.getString(R.string.employee_auth_business_pin_error)) }
                    } else {
                        null
                    },
                    visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    androidx.compose.material3.TextButton(
                        onClick = onDismiss,
                        enabled = !verifying,
                        modifier = Modifier.weight(1f),
                    ) {
                        androidx.compose.material3.Text(androidx.compose.ui.platform.LocalContext.current.getString(R.string.employee_auth_business_pin_cancel))
                    }
                    androidx.compose.material3.Button(
                        onClick = {
                            if (pinInput.length < 4 || verifying) return@Button
                            verifying = true
                            pinError = false
                            val trimmed = pinInput.trim()
                            val normalizedApi = apiBaseUrl.trim()
                            val normalizedTok = accessToken.trim()
                            val normalizedBusinessId = businessId.trim()
                            scope.launch {
                                val ok = try {
                                    TeldarixApi.verifyBusinessAccessPin(
                                        normalizedApi,
                                        normalizedTok,
                                        normalizedBusinessId,
                                        trimmed,
                                    )
                                } catch (_: Exception) {
                                    // Any exception from the request counts as a rejected PIN. The
                                    // user sees the same error as for a wrong PIN, and the input
                                    // is cleared.
                                    false
                                }
                                // Cleared before branching so Cancel and Verify become usable
                                // again after a failure.
                                verifying = false
                                if (ok) {
                                    onVerified()
                                } else {
                                    pinError = true
                                    // Clearing the field also disables Verify until at least four
                                    // digits are typed again.
                                    pinInput = ""
                                }
                            }
                        },
                        enabled = pinInput.length >= 4 && !verifying,
                        modifier = Modifier.weight(1f),
                    ) {
                        // While the request runs, the spinner replaces the label, and the button
                        // stays disabled through verifying.
                        if (verifying) {
                            androidx.compose.material3.CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                        } else {
                            androidx.compose.material3.Text(androidx.compose.ui.platform.LocalContext.current.getString(R.string.employee_auth_business_pin_verify))
                        }
                    }
                }
            }
        }
    }
}
