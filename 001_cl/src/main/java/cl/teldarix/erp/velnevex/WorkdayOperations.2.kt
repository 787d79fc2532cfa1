package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private suspend fun openWorkdayAndAdjustInventory(
    onOverviewReady: (ErpOverviewResponse) -> Unit,
    onSuccess: () -> Unit,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    siteId: String,
    businessId: String?,
    openingCashText: MutableState<String>,
    pendingAdjustments: MutableState<List<InventoryCountAdjustment>>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    val overviewResult = runCatching {
        ErpApi.openWorkday(
            baseUrl = apiBaseUrl,
            accessToken = bootstrap.login.accessToken,
            siteId = siteId,
            openingCashCents = openingCashCents(openingCashText),
            merchantId = businessId
        )
    }
    // A failure that is not an offline failure ends here, and no adjustments are sent.
    overviewResult.exceptionOrNull()?.let { error ->
        if (isOfflineFailure(error)) {
            // Without a connection, queue the opening and the counted adjustments for a later sync.
            val offlineSiteId = businessId ?: ""
            enqueueWorkdayOpen(offlineSiteId, siteId, openingCashCents(openingCashText))
            pendingAdjustments.value.forEach { adjustment ->
                val reason = adjustment.note.ifBlank {
                    val isWeighable = adjustment.unit == "kg" || adjustment.unit == "g"
                    val counted = formatQty(adjustment.currentStock, isWeighable)
                    val counter = "${formatQty(adjustment.countedStock, isWeighable)}"
                    "Conteo apertura: $counted → $counter"
                }
                enqueueStockAdjust(offlineSiteId, adjustment.itemId, adjustment.delta.toLong(), reason)
            }
            // If there is no cached overview, onOverviewReady is not called.
            OfflineBootstrapCache.load()?.overview?.let(onOverviewReady)
            onSuccess()
            loading.value = false
            return
        }
        errorMessage.value = error.message ?: "Error al abrir jornada"
        loading.value = false
        return
    }
    overviewResult.getOrNull()?.let(onOverviewReady)
    // Adjustments are sent one at a time. The first failure stops the rest, and any already sent
    // stay applied on the server.
    val adjustmentResult = runCatching {
        pendingAdjustments.value.forEach { adjustment ->
            val reason = adjustment.note.ifBlank {
                val isWeighable = adjustment.unit == "kg" || adjustment.unit == "g"
                val counted = formatQty(adjustment.currentStock, isWeighable)
                val counter = "${formatQty(adjustment.countedStock, isWeighable)}"
                "Conteo apertura: $counted → $counter"
            }
            ErpApi.adjustInventory(
                baseUrl = apiBaseUrl,
                accessToken = bootstrap.login.accessToken,
                merchantId = businessId ?: "",
                itemId = adjustment.itemId,
                quantityDelta = adjustment.delta.toLong(),
                reason = reason
            )
        }
    }
    adjustmentResult.exceptionOrNull()?.let { error ->
        errorMessage.value = error.message ?: "Error al ajustar inventario"
    }
    // The workday is already open here, so success is reported even when an adjustment failed and
    // its error is shown.
    onSuccess()
    loading.value = false
}
