/*
 * Sends the draft to ErpApi.createCombo, with its items converted by comboItemsToApi, and shows
 * the outcome through shared Compose state. On success it hides the create dialog, shows a
 * non-error toast and reloads through the outer scope. A thrown exception instead becomes an error
 * toast, and the saving flag is cleared either way.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreateComboTask(
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val draft: ComboDraft,
    private val showCreateDialog: MutableState<Boolean>,
    private val toast: MutableState<Pair<String, Boolean>?>,
    private val scope: CoroutineScope,
    private val onRefresh: () -> Unit,
    private val saving: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        val result = runCatching {
            ErpApi.createCombo(
                baseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                name = draft.name,
                description = draft.description,
                kind = draft.kind,
                priceCents = draft.priceCents,
                items = draft.items.comboItemsToApi(),
                isActive = draft.isActive,
            )
        }
        if (result.isSuccess) {
            showCreateDialog.value = false
            toast.value = "Combo creado" to false
            scope.reload(onRefresh, apiBaseUrl, accessToken, businessId)
        }
        // The Boolean in each toast pair is true for errors and false for success, and an
        // exception without a message falls back to fixed text.
        result.exceptionOrNull()?.let { t -> toast.value = (t.message ?: "Error al crear combo") to true }
        saving.value = false
    }
}
