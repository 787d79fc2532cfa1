/*
 * Rounds a table's dragged floor coordinates to whole numbers and saves them on the server,
 * logging the failure instead of throwing.
 */
package cl.teldarix.erp.velnevex

import kotlin.math.roundToInt

internal suspend fun saveTablePosition(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    id: String,
    businessId: String?,
    nx: Float,
    ny: Float
) {
    runCatching {
        // A null businessId is sent as an empty string; for example, nx = 12.5 is saved as floorX
        // = 13.
        ErpApi.updateTable(apiBaseUrl, bootstrap.login.accessToken, id, businessId ?: "",
            mapOf("floorX" to nx.roundToInt(), "floorY" to ny.roundToInt()))
    }.onFailure { e ->
        println("[TableMap] ERROR saving position for $id: ${e.message}")
    }
}
