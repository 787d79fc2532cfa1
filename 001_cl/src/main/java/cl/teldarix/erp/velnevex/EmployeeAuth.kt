package cl.teldarix.erp.velnevex

import androidx.compose.runtime.Composable

@Composable
fun resolveAuthMethods(employee: SalespersonSummary): List<AuthMethod> {
    val result = mutableListOf<AuthMethod>()
    val storedPin = (employee.pin ?: "").ifBlank { (employee.pinHash ?: "") }
    if (storedPin.isNotBlank() || employee.authMethods.contains("PIN")) {
        result += AuthMethod.PIN
    }
    if ((employee.fingerprintTemplate ?: "").isNotBlank() || employee.authMethods.contains("FINGERPRINT")) {
        result += AuthMethod.FINGERPRINT
    }
    if (!employee.faceIdTemplate.isNullOrBlank() || employee.authMethods.contains("FACE_ID")) {
        result += AuthMethod.FACE_ID
    }
    // Sin ningún método configurado se ofrece el PIN por defecto
    if (result.isEmpty()) result += AuthMethod.PIN
    return result
}

/**
 * Intenta validar el PIN online. Si el fallo se debe a falta de conexión,
 * usa la verificación local [offline].
 */
private suspend fun verifyPinWithOfflineFallback(
    remote: suspend () -> Boolean,
    onRemoteOk: () -> Unit = {},
    offline: () -> Boolean
): Boolean {
    return runCatching { remote() }.fold(
        onSuccess = { ok ->
            if (ok) onRemoteOk()
            ok
        },
        onFailure = { cause -> if (isOfflineFailure(cause)) offline() else false }
    )
}

private fun verifyEmployeePinOffline(employee: SalespersonSummary, pinInput: String): Boolean {
    // 1) Contra el PIN guardado en LocalPinStore
    if (LocalPinStore.verify("salesperson", employee.id, pinInput)) return true
    // 2) Contra el pinHash del empleado
    val expectedHash = sha256Hex(pinInput)
    if ((employee.pinHash ?: "").equals(expectedHash, ignoreCase = true)) return true
    // 3) Contra el PIN plano
    val expectedPlain = employee.pin
    if (!expectedPlain.isNullOrBlank() && expectedPlain == pinInput.trim()) return true
    return false
}
