/*
 * Click handler that starts a coroutine in the given scope to run deleteComboWithToast for one
 * combo. It passes the same scope along with the toast state and refresh callback, so invoke
 * returns before the deletion finishes.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteComboClick(
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val combo: ComboSummary,
    private val toast: MutableState<Pair<String, Boolean>?>,
    private val onRefresh: () -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            deleteComboWithToast(
                apiBaseUrl,
                accessToken,
                businessId,
                combo,
                toast,
                scope,
                onRefresh
            )
        }
    }
}
