/*
 * Checks a salesperson's PIN the same way: a remote check by employee.id, a step storing the PIN's
 * SHA-256 hex as verified under "salesperson", and an offline check via verifyEmployeePinOffline,
 * which is given the whole employee summary. Success calls onAuthenticated.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.employeeAuthDialogSubmit(
    onAuthenticated: () -> Unit,
    apiBaseUrl: String,
    accessToken: String,
    employee: SalespersonSummary,
    pinInput: MutableState<String>,
    pinError: MutableState<Boolean>,
    verifying: MutableState<Boolean>,
) {
    val ok = verifyPinWithOfflineFallback(
        remoteVerify = { ErpApi.verifySalespersonPin(apiBaseUrl, accessToken, employee.id, pinInput.value) },
        rememberLocal = {
            LocalPinStore.remember(
                profileType = "salesperson",
                profileId = employee.id,
                pinHash = sha256Hex(pinInput.value),
                verified = true,
            )
        },
        verifyLocal = {
            verifyEmployeePinOffline(employee, pinInput.value)
        },
    )
    if (ok) {
        onAuthenticated()
    } else {
        pinError.value = true
        pinInput.value = ""
    }
    // The verifying flag is cleared after either branch, once the suspending check has returned.
    verifying.value = false
}
