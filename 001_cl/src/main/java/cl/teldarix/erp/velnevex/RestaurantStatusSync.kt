package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope

internal class RestaurantStatusSync(
    private val statusTargets: List<String>,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val businessId: String?,
    private val statusCode: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (id in statusTargets) {
            // A failed update for one table does not stop the others from syncing.
            runCatching {
                // Sends only the status field, the same statusCode for every target; a null
                // businessId becomes an empty string.
                ErpApi.updateTable(apiBaseUrl, bootstrap.login.accessToken, id, businessId ?: "", mapOf("status" to statusCode))
            }
        }
    }
}
