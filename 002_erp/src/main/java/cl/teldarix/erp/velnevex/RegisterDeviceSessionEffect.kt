package cl.teldarix.erp.velnevex

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/**
 * Registra la sesión del dispositivo en backend y guarda el id de sesión
 * devuelto. Sin negocio elegido no se registra nada; los errores se ignoran.
 */
@SuppressLint("MissingPermission")
@Composable
internal fun registerDeviceSessionEffect(
    currentBootstrap: ErpBootstrap,
    apiBaseUrlState: MutableState<String>,
    selectedBusinessIdState: MutableState<String?>,
    deviceSessionIdState: MutableState<String?>,
) {
    // Registers again whenever the bootstrap, business or API base URL changes, and cancels any
    // registration still in flight.
    LaunchedEffect(currentBootstrap, selectedBusinessIdState.value, apiBaseUrlState.value) {
        runCatching {
            val id = DeviceManager.deviceId
            val name = DeviceManager.deviceName
            // With no business selected, !! throws inside runCatching, so nothing is registered
            // and the stored session id stays as it was.
            val bizId = selectedBusinessIdState.value!!
            val cajaForBiz = SessionManager.getCajaName(bizId)
            // Sin nombre de caja para el negocio se usa el nombre del dispositivo
            val cajaName = cajaForBiz.ifBlank { name }
            // Only a successful call overwrites the session id. A failure keeps the previous one.
            deviceSessionIdState.value = ErpApi.registerDeviceSession(
                baseUrl = apiBaseUrlState.value,
                accessToken = currentBootstrap.login.accessToken,
                businessId = bizId,
                deviceId = id,
                deviceName = name,
                displayName = cajaName,
                deviceType = "DESKTOP",
                platform = otaPlatformId(),
            )
        }
    }
}
