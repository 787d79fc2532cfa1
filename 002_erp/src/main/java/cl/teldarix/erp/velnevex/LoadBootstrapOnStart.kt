/*
 * Refreshes the bootstrap once, only in gerencia mode with a selected business and an existing
 * bootstrap, and caches the fresh copy offline. Whether or not the refresh works, it then starts
 * data and device-session sync in the given outer scope.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.loadBootstrapOnStart(
  scope: CoroutineScope,
  gerenciaMode: MutableState<Boolean>,
  selectedBusinessId: MutableState<String?>,
  bootstrap: MutableState<ErpBootstrap?>,
  loading: MutableState<Boolean>,
  apiBaseUrl: MutableState<String>,
  deviceSessionId: MutableState<String?>,
) {
  if (!gerenciaMode.value || selectedBusinessId.value == null || bootstrap.value == null) return
  loading.value = true
  try {
    bootstrap.value?.let {
      val fresh = ErpApi.loadBootstrap(apiBaseUrl.value, it.login.accessToken, it.login, selectedBusinessId.value)
      bootstrap.value = fresh
      OfflineBootstrapCache.save(fresh)
    }
  } catch (e: CancellationException) {
    // Clear the flag before rethrowing so a cancelled load does not leave loading stuck true.
    loading.value = false
    throw e
  } catch (_: Throwable) {
  }
  // Other failures are ignored and keep the previous bootstrap, which the syncs below then use.
  loading.value = false
  bootstrap.value?.let { b ->
    if (selectedBusinessId.value != null) {
      // Follow-up work runs in the outer scope, not in this effect's scope
      scope.launch { syncBootstrapData(b, apiBaseUrl, selectedBusinessId, deviceSessionId) }
      scope.launch { syncDeviceSession(deviceSessionId, selectedBusinessId, bootstrap, apiBaseUrl) }
    }
  }
}
