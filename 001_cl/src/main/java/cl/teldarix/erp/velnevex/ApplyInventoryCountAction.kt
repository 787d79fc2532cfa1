/*
 * Sends a list of stock count adjustments to the API and then updates shared Compose state with
 * the result. invoke builds one request map per adjustment and sends the maps in chunks. On
 * success it closes the count dialog, shows a count toast and refreshes, using the awaitable
 * refresh when one is given. On failure it shows an error toast, and on cancellation it clears the
 * applying flag and rethrows.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

internal class ApplyInventoryCountAction(
    private val adjustments: List<InventoryCountAdjustment>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val onRefreshAwait: (suspend () -> Unit)?,
    private val onRefresh: () -> Unit,
    private val showCountDialogState: MutableState<Boolean>,
    private val toastState: MutableState<Pair<String, Boolean>?>,
    private val applyingCountState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Any exception from building or sending a batch lands in onFailure, and batches sent
        // before the failing one are not undone here.
        runCatching {
            // Adjustments are sent to the API in batches of 500.
            adjustments
                .map { adj: InventoryCountAdjustment ->
                    mapOf(
                        "itemId" to adj.itemId,
                        "quantityDelta" to adj.delta,
                        "note" to adj.note.ifBlank {
                            "Conteo gestión: ${formatQty(adj.currentStock, adj.unit == "kg" || adj.unit == "g")} → ${formatQty(adj.countedStock, adj.unit == "kg" || adj.unit == "g")}"
                        },
                    )
                }
                .chunked(500)
                .forEach { batch ->
                    ErpApi.adjustInventoryBatch(apiBaseUrl, accessToken, businessId, batch)
                }
        }.onSuccess {
            showCountDialogState.value = false
            // One adjustment gives "Conteo aplicado (1 ajuste)" and three give "(3 ajustes)";
            // false marks the toast as not an error.
            toastState.value = "Conteo aplicado (" + adjustments.size + " ajuste" + (if (adjustments.size != 1) "s" else "") + ")" to false
            if (onRefreshAwait != null) onRefreshAwait() else onRefresh()
        }.onFailure {
            // runCatching also catches coroutine cancellation, so it is rethrown to keep
            // cancellation propagating.
            if (it is CancellationException) {
                applyingCountState.value = false
                throw it
            }
            toastState.value = "Error: " + (it.message ?: "no se pudo aplicar el conteo") to true
        }
        // Reached after either outcome unless cancelled (which clears the flag itself), so the applying flag is always cleared.
        applyingCountState.value = false
    }
}
