/*
 * Asks the ERP API to change one Uber Eats store's operational status, then records the requested
 * status locally and posts a notice. The store is marked busy during the call, and old error and
 * notice messages are cleared first.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun updateUberEatsStoreStatus(
    store: UberEatsConnectedStore,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    requestedStatus: UberEatsRequestedStoreStatus,
    busyStoreIdState: MutableState<String?>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    statusesState: MutableState<Map<String, UberEatsStoreOperationalStatus>>,
) {
    busyStoreIdState.value = store.storeId
    errorState.value = null
    noticeState.value = null

    try {
        ErpApi.updateUberEatsStoreOperationalStatus(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            storeId = store.storeId,
            requestedStatus = requestedStatus,
        )
        // Runs only if the update call did not throw, and stores the requested status by its enum
        // name without reading it back from the API.
        statusesState.value = statusesState.value + (
            store.storeId to UberEatsStoreOperationalStatus(
                requestedStatus.name,
            )
        )
        noticeState.value = "Uber Eats aceptó la solicitud para ${store.name}."
    } catch (exception: Exception) {
        errorState.value = exception.message ?: "No se pudo cambiar el estado de la tienda."
    } finally {
        busyStoreIdState.value = null
    }
}
