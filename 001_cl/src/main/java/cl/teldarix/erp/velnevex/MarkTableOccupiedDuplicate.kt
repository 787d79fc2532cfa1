package cl.teldarix.erp.velnevex

/** Marks a canvas table as OCCUPIED on the backend. Errors are silently ignored. */
suspend fun markTableOccupiedDuplicate(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    tableId: String,
    businessId: String?
) {
    // A null businessId is sent as an empty string, and the caller gets no sign of failure.
    runCatching {
        ErpApi.updateTable(apiBaseUrl, bootstrap.login.accessToken, tableId, businessId ?: "", mapOf("status" to "OCCUPIED"))
    }
}
