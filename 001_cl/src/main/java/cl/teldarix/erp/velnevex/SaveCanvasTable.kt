/*
 * Sends one table's summary fields to the server, then swaps the returned table into the shared
 * local list and triggers a refresh; any thrown error becomes a message instead.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun saveCanvasTable(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    table: CanvasTable,
    businessId: String?,
    onRefresh: () -> Unit,
    localTables: MutableState<List<CanvasTable>>,
    tableError: MutableState<String>,
    savingTable: MutableState<Boolean>
) {
    runCatching {
        ErpApi.updateTable(
            apiBaseUrl,
            bootstrap.login.accessToken,
            table.id,
            businessId.orEmpty(),
            table.toSummaryUpdates()
        )
    }
        .onSuccess { updated ->
            localTables.value = localTables.value.map {
                // Only entries whose id matches the server's response are replaced.
                if (it.id == updated.id) updated.toCanvas() else it
            }
            onRefresh()
        }
        .onFailure { tableError.value = it.message ?: "No se pudo guardar la mesa." }
    // Cleared after both outcomes.
    savingTable.value = false
}
