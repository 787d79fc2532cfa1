package cl.teldarix.erp.velnevex

/** Registra la sesión de este equipo; los errores se ignoran. */
private suspend fun registerRedesDevice(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    trimmed: String
) {
    runCatching {
        val hash = DeviceManager.deviceId
        val defaultName = DeviceManager.deviceName
        // A blank name falls back to the device name and is sent as productName; deviceAlias
        // always gets the device name.
        val finalName = trimmed.ifBlank { DeviceManager.deviceName }
        ErpApi.registerDeviceSession(
            apiBaseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            deviceIdHash = hash,
            deviceAlias = defaultName,
            productName = finalName,
            appKind = "TABLET",
            platform = "Android"
        )
    }
}
