/*
 * Sends a combo update that repeats every current field except the active flag, which is inverted.
 * On success it shows a toast and asks for a reload; on failure it shows the error message in a
 * toast.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Flips the combo's active flag and reports the outcome in a toast.
internal suspend fun updateComboActivation(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    combo: ComboSummary,
    toast: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope,
    onRefresh: () -> Unit
) {
    val result: Result<ComboSummary> = runCatching {
        ErpApi.updateCombo(
            apiBaseUrl,
            accessToken,
            businessId,
            combo.id,
            combo.name,
            combo.description,
            combo.kind,
            combo.priceCents,
            combo.items.comboItemsToApi(),
            !combo.isActive
        )
    }
    // The toast text follows the flag returned by the server, not the requested one. The Boolean
    // is false here and true only on failure.
    result.onSuccess { updated: ComboSummary ->
        toast.value = if (updated.isActive) "Combo activado" to false else "Combo desactivado" to false
        scope.reload(onRefresh, apiBaseUrl, accessToken, businessId)
    }
    result.onFailure { error: Throwable ->
        toast.value = (error.message ?: "Error al actualizar") to true
    }
}
