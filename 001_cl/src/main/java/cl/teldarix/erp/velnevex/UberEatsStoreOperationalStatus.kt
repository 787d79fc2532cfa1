package cl.teldarix.erp.velnevex

/**
 * Estado operativo de la tienda en Uber y el motivo cuando está offline
 * (vacío si no hay motivo).
 */
data class UberEatsStoreOperationalStatus(
    val status: String,
    val offlineReason: String = "",
)
