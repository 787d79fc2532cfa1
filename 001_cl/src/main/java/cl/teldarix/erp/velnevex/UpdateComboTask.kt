/*
 * Saves edits to an existing combo by sending the draft, keyed by draft.id, to ErpApi.updateCombo,
 * with its items converted by comboItemsToApi. On success it clears editingCombo, shows a
 * non-error toast and reloads through the outer scope. On failure the exception message, or a
 * fallback, appears as an error toast.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class UpdateComboTask(
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val draft: ComboDraft,
    private val editingCombo: MutableState<ComboSummary?>,
    private val toast: MutableState<Pair<String, Boolean>?>,
    private val scope: CoroutineScope,
    private val onRefresh: () -> Unit,
    private val saving: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        val result = runCatching {
            ErpApi.updateCombo(
                baseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                comboId = draft.id,
                name = draft.name,
                description = draft.description,
                kind = draft.kind,
                priceCents = draft.priceCents,
                items = draft.items.comboItemsToApi(),
                isActive = draft.isActive,
            )
        }
        if (result.isSuccess) {
            editingCombo.value = null
            toast.value = "Combo actualizado" to false
            scope.reload(onRefresh, apiBaseUrl, accessToken, businessId)
        }
        result.exceptionOrNull()?.let { t -> toast.value = (t.message ?: "Error al actualizar combo") to true }
        // This runs after either outcome, so saving is reset whether the request succeeded or
        // failed.
        saving.value = false
    }
}
