/*
 * Saves a table from the dialog: it updates the existing table when editing, and otherwise creates
 * one under the site's stable id. A thrown exception is caught, and its message is written to the
 * error state; on success the callback runs.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private suspend fun saveTableDialog(
    isEditing: Boolean,
    table: TableSummary?,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    cap: Int?,
    site: SiteSummary,
    tableName: MutableState<String>,
    onSuccess: () -> Unit,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>
) {
    val result = runCatching {
        // Editing with no table falls through to the create branch.
        if (isEditing && table != null) {
            ErpApi.updateTable(
                apiBaseUrl,
                bootstrap.login.accessToken,
                table.id,
                "",
                mapOf("name" to tableName.value, "capacity" to cap!!.toString())
            )
        } else {
            ErpApi.createTable(
                apiBaseUrl,
                bootstrap.login.accessToken,
                "",
                site.stableId,
                tableName.value,
                cap!!
            )
        }
    }
    result
        .onSuccess { onSuccess() }
        .onFailure { errorMessage.value = it.message ?: "Error al guardar mesa" }
    // This is cleared after either outcome has been handled.
    loading.value = false
}
