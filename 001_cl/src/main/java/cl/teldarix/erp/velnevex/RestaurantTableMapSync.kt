/*
 * Sends each table of the local canvas map to the ERP API as an update built from its summary
 * fields, using the bootstrap login's access token.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RestaurantTableMapSync(
    private val localTables: MutableState<List<CanvasTable>>,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val businessId: String?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The list is read once, so tables changed in state while the loop runs are not sent in
        // this pass.
        val toSync = localTables.value
        for (t in toSync) {
            // A failed update for one table does not stop the others from syncing.
            runCatching {
                ErpApi.updateTable(apiBaseUrl, bootstrap.login.accessToken, t.id, businessId ?: "", t.toSummaryUpdates())
            }
        }
    }
}
