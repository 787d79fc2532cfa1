package cl.teldarix.erp.velnevex

/** Registra la sesión de este equipo; los errores se ignoran. */
internal suspend fun registerRedesDevice(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    displayName: String
) {
    runCatching {
        val deviceId = DeviceManager.deviceId
        val defaultName = DeviceManager.deviceName
        // A blank name falls back to the device name and is sent as displayName; deviceName
        // always gets the device name.
        val finalName = displayName.ifBlank { DeviceManager.deviceName }
        ErpApi.registerDeviceSession(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            deviceId = deviceId,
            deviceName = defaultName,
            displayName = finalName,
            deviceType = "DESKTOP",
            platform = otaPlatformId()
        )
    }
}
