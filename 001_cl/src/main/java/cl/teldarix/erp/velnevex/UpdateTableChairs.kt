/*
 * Sends only a table's per-side chair counts to the server, nested under a "chairs" key.
 */
package cl.teldarix.erp.velnevex

internal suspend fun updateTableChairs(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    targetId: String,
    businessId: String?,
    chairs: TableChairLayout,
) {
    // The result and any failure are discarded, so callers get no signal of whether the change was
    // saved.
    runCatching {
        ErpApi.updateTable(
            apiBaseUrl,
            bootstrap.login.accessToken,
            targetId,
            businessId.orEmpty(),
            mapOf(
                "chairs" to mapOf(
                    "top" to chairs.top,
                    "bottom" to chairs.bottom,
                    "left" to chairs.left,
                    "right" to chairs.right,
                ),
            ),
        )
    }
}
