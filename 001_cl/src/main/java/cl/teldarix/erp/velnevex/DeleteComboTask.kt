/*
 * Deletes the target combo by its id through ErpApi.deleteCombo and reports the result in the
 * shared toast state. Success shows a non-error toast and reloads through the outer scope. Any
 * thrown exception becomes an error toast with its message or a fallback text. Unlike the create
 * and update tasks, it touches no dialog or saving flag.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DeleteComboTask(
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val target: ComboSummary,
    private val toast: MutableState<Pair<String, Boolean>?>,
    private val scope: CoroutineScope,
    private val onRefresh: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        val result = runCatching {
            ErpApi.deleteCombo(
                baseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                comboId = target.id,
            )
        }
        if (result.isSuccess) {
            toast.value = "Combo eliminado" to false
            scope.reload(onRefresh, apiBaseUrl, accessToken, businessId)
        }
        result.exceptionOrNull()?.let { t -> toast.value = (t.message ?: "Error al eliminar") to true }
    }
}
