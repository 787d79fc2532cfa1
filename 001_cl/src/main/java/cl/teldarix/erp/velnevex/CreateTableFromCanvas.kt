/*
 * Sends a locally drafted canvas table to the server and brings the screen's Compose state in line
 * with the result. On success the draft is replaced in place by the server's table, which becomes
 * the one being edited. On failure the draft is dropped and the error is shown. The saving flag is
 * cleared either way.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun createTableFromCanvas(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    newTable: CanvasTable,
    onRefresh: () -> Unit,
    localTables: MutableState<List<CanvasTable>>,
    tableOrders: MutableState<Map<String, TableOrder>>,
    editingId: MutableState<String?>,
    nextTableNum: MutableState<Int>,
    tableError: MutableState<String>,
    savingTable: MutableState<Boolean>,
) {
    // runCatching turns any exception from the create call into a failure, so it is handled by
    // onFailure below instead of escaping.
    val created = runCatching {
        ErpApi.createTable(
            apiBaseUrl,
            bootstrap.login.accessToken,
            businessId.orEmpty(),
            null,
            newTable.name,
            newTable.capacity,
            newTable.shape.name.lowercase(),
            newTable.x,
            newTable.y,
            newTable.width,
            newTable.height,
            newTable.chairs,
            newTable.zone,
        )
    }

    created
        .onSuccess { createdTable ->
            // Swap the locally drafted table for the one the server returned
            val canvasTable = createdTable.toCanvas().copy(
                status = TableStatus.AVAILABLE,
                selected = false,
            )
            localTables.value = localTables.value.map { existing ->
                if (existing.id == newTable.id) canvasTable else existing
            }
            // Any order entry under either the draft id or the new server id is removed, so the
            // new table starts with no order.
            tableOrders.value = tableOrders.value - newTable.id
            tableOrders.value = tableOrders.value - createdTable.id
            editingId.value = createdTable.id
            // The counter only ever grows: for a returned name "Mesa 12" it becomes at least 13,
            // and for a name with no digits it is bumped by one.
            nextTableNum.value = maxOf(
                nextTableNum.value,
                createdTable.name.filter(Char::isDigit).toIntOrNull()?.plus(1)
                    ?: (nextTableNum.value + 1),
            )
            onRefresh()
        }
        .onFailure { error ->
            tableError.value = error.message ?: "No se pudo crear la mesa."
            // The draft is dropped so no unsaved table stays on the canvas.
            localTables.value = localTables.value.filterNot { it.id == newTable.id }
            editingId.value = null
        }
    // This runs after either branch, so the saving flag is always released.
    savingTable.value = false
}
