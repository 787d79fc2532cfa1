/*
 * Checks an entered business PIN through verifyPinWithOfflineFallback, which is given a remote
 * check, a step storing the PIN's SHA-256 hex as verified under "business", and a local check.
 * Success calls onVerified; failure flags the error and empties the input.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.businessAccessPinSubmit(
    onVerified: () -> Unit,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    pinInput: MutableState<String>,
    pinError: MutableState<Boolean>,
    verifying: MutableState<Boolean>,
) {
    val ok = verifyPinWithOfflineFallback(
        remoteVerify = { ErpApi.verifyBusinessAccessPin(apiBaseUrl, accessToken, businessId, pinInput.value) },
        rememberLocal = {
            LocalPinStore.remember(
                profileType = "business",
                profileId = businessId,
                pinHash = sha256Hex(pinInput.value),
                verified = true,
            )
        },
        verifyLocal = { LocalPinStore.verify("business", businessId, pinInput.value) },
    )
    if (ok) {
        onVerified()
    } else {
        // The lambdas read pinInput.value when they run, so the input is cleared only after
        // verification returns.
        pinError.value = true
        pinInput.value = ""
    }
    verifying.value = false
}
