/*
 * Fetches one Uber Eats store's operational status from the ERP API and stores it in shared UI
 * state, marking the store busy during the call.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun refreshUberEatsStoreStatus(
    store: UberEatsConnectedStore,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    busyStoreIdState: MutableState<String?>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    statusesState: MutableState<Map<String, UberEatsStoreOperationalStatus>>,
) {
    busyStoreIdState.value = store.storeId
    errorState.value = null
    noticeState.value = null

    try {
        // Adding a pair to the map builds a new map and replaces any earlier entry for this store
        // id.
        statusesState.value = statusesState.value + (
            store.storeId to ErpApi.getUberEatsStoreOperationalStatus(
                baseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                storeId = store.storeId,
            )
        )
    } catch (exception: Exception) {
        errorState.value = exception.message ?: "No se pudo consultar el estado de Uber Eats."
    } finally {
        // Clears the busy marker after both success and failure.
        busyStoreIdState.value = null
    }
}
