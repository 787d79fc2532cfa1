/*
 * Requests a new operational status for one connected Uber Eats store, marking it busy and
 * clearing old error and notice text while the call runs. On success the store's entry in the
 * status map is updated; an exception becomes error text.
 */
package cl.teldarix.erp.velnevex

private suspend fun uberEatsStoreStatusUpdate(
    store: UberEatsConnectedStore,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    requestedStatus: UberEatsRequestedStoreStatus,
    busyStoreId: (String?) -> Unit,
    error: (String?) -> Unit,
    notice: (String?) -> Unit,
    currentStatuses: () -> Map<String, UberEatsStoreOperationalStatus>,
    statuses: (Map<String, UberEatsStoreOperationalStatus>) -> Unit
) {
    busyStoreId(store.storeId)
    error(null)
    notice(null)
    try {
        ErpApi.updateUberEatsStoreOperationalStatus(
            apiBaseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            storeId = store.storeId,
            requestedStatus = requestedStatus
        )
        // The map is read after the call returns, and adding the pair replaces only this storeId's
        // entry, so other stores' statuses are kept.
        statuses(currentStatuses() + (store.storeId to UberEatsStoreOperationalStatus(requestedStatus.name)))
        notice("Uber Eats aceptó la solicitud para ${store.name}.")
    } catch (it: Exception) {
        error(it.message ?: "No se pudo cambiar el estado de la tienda.")
    } finally {
        // Runs on success and failure alike, so the busy marker is released either way.
        busyStoreId(null)
    }
}
