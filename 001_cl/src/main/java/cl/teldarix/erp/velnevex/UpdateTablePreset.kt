/*
 * Applies a model preset to an existing table, sending its shape, size, capacity and per-side
 * chairs in one update.
 */
package cl.teldarix.erp.velnevex

internal suspend fun updateTablePreset(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    targetId: String,
    businessId: String?,
    preset: TableModelPreset,
) {
    // As with the chairs update, any failure is swallowed and nothing is returned.
    runCatching {
        ErpApi.updateTable(
            apiBaseUrl,
            bootstrap.login.accessToken,
            targetId,
            businessId.orEmpty(),
            mapOf(
                "shape" to preset.shape.name.lowercase(),
                "width" to preset.width,
                "height" to preset.height,
                "capacity" to preset.capacity,
                "chairs" to mapOf(
                    "top" to preset.chairs.top,
                    "bottom" to preset.chairs.bottom,
                    "left" to preset.chairs.left,
                    "right" to preset.chairs.right,
                ),
            ),
        )
    }
}
