/*
 * Closes the active workday by sending the counted cash to the ERP API, then applying each pending
 * inventory adjustment, and sets closingDone on success. Two counters track how far this got, so
 * an offline failure queues only what was not sent: the close if it never went out, plus the
 * adjustments after the last applied one. Other failures set errorMessage instead.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Ejecuta el cierre de jornada contra la API o lo encola si el dispositivo está offline.
 */
internal suspend fun runWorkdayClose(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    activeWorkday: WorkdaySummary,
    counted: Long,
    effectiveCashSummary: ShiftCashSummary,
    cardExpectedCents: Long,
    cardSettledCents: Long,
    businessId: String?,
    closingNote: MutableState<String>,
    pendingInventoryAdjustments: MutableState<List<InventoryCountAdjustment>>,
    closingDone: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // These counters record progress on the online path; the offline branch reads them so work the
    // server already received is not queued again.
    var closeSent = false
    var appliedAdjustments = 0
    runCatching {
        val detailNote =
            cuadreDetailNote(
                countedClp = counted,
                cashExpectedClp = effectiveCashSummary.expectedCashCents,
                cardExpectedClp = cardExpectedCents,
                cardSettledClp = cardSettledCents,
                note = closingNote.value.ifBlank { "Cierre de jornada" },
            )
        ErpApi.closeWorkday(
            baseUrl = apiBaseUrl,
            accessToken = bootstrap.login.accessToken,
            sessionId = activeWorkday.id,
            closingCashCents = counted,
            note = detailNote,
            businessId = businessId,
        )
        // Set only after closeWorkday returns, so a failure inside that call leaves it false and
        // the close gets queued.
        closeSent = true
        pendingInventoryAdjustments.value.forEach { adj ->
            val isMassUnit = adj.unit == "kg" || adj.unit == "g"
            val adjNote = adj.note.ifBlank {
                "Conteo cierre: ${formatQty(adj.currentStock, isMassUnit)} → ${formatQty(adj.countedStock, isMassUnit)}"
            }
            ErpApi.adjustInventory(
                baseUrl = apiBaseUrl,
                accessToken = bootstrap.login.accessToken,
                businessId = businessId ?: "",
                itemId = adj.itemId,
                quantityDelta = adj.delta,
                note = adjNote,
            )
            // Counts only adjustments whose call returned; with three adjustments and a failure on
            // the second, it is 1, so drop(1) queues the second and third.
            appliedAdjustments++
        }
    }.onSuccess {
        closingDone.value = true
    }.onFailure { t ->
        if (isOfflineFailure(t)) {
            // Sin conexión: se encolan el cierre y los ajustes de inventario que no se enviaron, para sincronizar después.
            val detailNote =
                cuadreDetailNote(
                    countedClp = counted,
                    cashExpectedClp = effectiveCashSummary.expectedCashCents,
                    cardExpectedClp = cardExpectedCents,
                    cardSettledClp = cardSettledCents,
                    note = closingNote.value.ifBlank { "Cierre de jornada" },
                )
            if (!closeSent) enqueueWorkdayClose(businessId ?: "", activeWorkday.id, counted, detailNote)
            pendingInventoryAdjustments.value.drop(appliedAdjustments).forEach { adj ->
                val isMassUnit = adj.unit == "kg" || adj.unit == "g"
                val adjNote = adj.note.ifBlank {
                    "Conteo cierre: ${formatQty(adj.currentStock, isMassUnit)} → ${formatQty(adj.countedStock, isMassUnit)}"
                }
                enqueueStockAdjust(businessId ?: "", adj.itemId, adj.delta, adjNote)
            }
            // Queued work counts as done, so the close is reported finished while sync is still
            // pending.
            closingDone.value = true
        } else {
            errorMessage.value = t.message ?: "Error al cerrar jornada"
        }
    }
    // Reached after success, offline queuing or an error message alike.
    loading.value = false
}
