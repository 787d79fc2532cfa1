/*
 * Every 45 seconds, reloads the bootstrap with the latest access token. On success it stores and
 * caches the bootstrap, marks the app online, flushes the outbox and updates the category,
 * promotion and combo stores. Failures trigger a token refresh or mark the app offline.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.pollBootstrap(
  bootstrap: MutableState<ErpBootstrap?>,
  selectedBusinessId: MutableState<String?>,
  apiBaseUrl: MutableState<String>,
) {
  var sessionToken = bootstrap.value?.login?.accessToken ?: return
  // The business id is read only once, so this loop never sees later selection changes.
  val selId = selectedBusinessId.value
  while (true) {
    delay(45_000)
    // Polling ends once the bootstrap has been cleared.
    val login = bootstrap.value ?: return
    sessionToken = login.login.accessToken
    runCatching {
      ErpApi.loadBootstrap(apiBaseUrl.value, sessionToken, login.login, selId)
    }.onSuccess { fresh ->
      bootstrap.value = fresh
      OfflineBootstrapCache.save(fresh)
      ConnectivityMonitor.markOnline()
      OutboxWorker.flush(apiBaseUrl.value, sessionToken)
      fresh.overview.categoryConfig?.let(CategoryStore::updateConfig)
      PromotionStore.syncFromApi(fresh.promotions)
      ComboStore.syncFromApi(fresh.combos)
    }.onFailure { err ->
      when {
        isAuthError(err) -> refreshSessionToken(apiBaseUrl, bootstrap, sessionToken)
        isOfflineFailure(err) -> ConnectivityMonitor.markOffline()
      }
    }
  }
}
