/*
 * Runs both API calls inside one runCatching. If both succeed, the table id goes to onSuccess; if
 * either throws, the exception message is stored and the confirmation is hidden.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

// Records the sale as a finance entry, then closes the table.
private suspend fun submitTableSale(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    site: SiteSummary,
    total: Long,
    table: TableSummary,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    onSuccess: (String) -> Unit,
    errorMessage: MutableState<String?>,
    showConfirm: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    runCatching {
        // The description lists each selected item as name and quantity, e.g. Cola x2, Pan x1.
        ErpApi.createFinanceEntry(
            apiBaseUrl,
            bootstrap.login.accessToken,
            site.stableId,
            "VENTA",
            total,
            "SALE",
            "Venta Mesa ${table.name}",
            selectedItems.value.joinToString { "${it.first.name} x${it.second}" },
        )
        // Reached only if the finance entry call returned without throwing.
        ErpApi.closeTable(apiBaseUrl, bootstrap.login.accessToken, table.id, site.stableId)
    }.onSuccess { onSuccess(table.id) }.onFailure { errorMessage.value = it.message; showConfirm.value = false }
    // Runs after either branch, so loading clears on success and on failure alike.
    loading.value = false
}
