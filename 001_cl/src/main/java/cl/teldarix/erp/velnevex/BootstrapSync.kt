package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Tras cargar un bootstrap fresco: marca en línea, reenvía la cola offline y sincroniza los
 * catálogos locales, el widget, las alertas de marketplace y los pedidos locales ya subidos.
 */
internal suspend fun syncBootstrapData(
    b: ErpBootstrap,
    apiBaseUrl: MutableState<String>,
    selectedBusinessId: MutableState<String?>,
    deviceSessionId: MutableState<String?>,
) {
    ConnectivityMonitor.markOnline()
    OutboxWorker.flush(apiBaseUrl.value, b.login.accessToken)
    b.overview.categoryConfig?.let(CategoryStore::updateConfig)
    PromotionStore.syncFromApi(b.promotions)
    ComboStore.syncFromApi(b.combos)
    saveWidgetData(b, selectedBusinessId.value, apiBaseUrl.value)
    MarketplaceAlerts.onOrdersLoaded(b.orders.orders, selectedBusinessId.value.orEmpty())
    LocalPendingOrders.clearSynced(b.orders.orders.map { it.id }.toSet())
}

/** Registra esta sesión de dispositivo para el negocio elegido (como registerDeviceSessionEffect). */
internal suspend fun syncDeviceSession(
    deviceSessionId: MutableState<String?>,
    selectedBusinessId: MutableState<String?>,
    bootstrap: MutableState<ErpBootstrap?>,
    apiBaseUrl: MutableState<String>,
) {
    runCatching {
        val bizId = selectedBusinessId.value!!
        val b = bootstrap.value!!
        val cajaName = SessionManager.getCajaName(bizId).ifBlank { DeviceManager.deviceName }
        deviceSessionId.value = ErpApi.registerDeviceSession(
            baseUrl = apiBaseUrl.value,
            accessToken = b.login.accessToken,
            businessId = bizId,
            deviceId = DeviceManager.deviceId,
            deviceName = DeviceManager.deviceName,
            displayName = cajaName,
            deviceType = "DESKTOP",
            platform = otaPlatformId(),
        )
    }
}
