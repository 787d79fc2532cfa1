/*
 * Acts as a Compose DisposableEffect result whose dispose step launches refreshTableLocals on the
 * IO dispatcher with the held table state, API base URL, bootstrap and business id.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The fresh scope is not tied to the composition, and the launched job is not kept, so nothing
 * cancels the refresh after disposal.
 */
class TableMapDisposeEffect(private val localTables: MutableState<List<CanvasTable>>, private val apiBaseUrl: String, private val bootstrap: ErpBootstrap, private val businessId: String?) : DisposableEffectResult { override fun dispose() { CoroutineScope(Dispatchers.IO).launch { refreshTableLocals(localTables, apiBaseUrl, bootstrap, businessId) } } }
