/*
 * Posts a heartbeat to the backend every 60 seconds while a session id, a business id and a
 * bootstrap are all set, attaching outbox and connectivity metrics.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Heartbeat periódico (cada 60s) del dispositivo al backend; reporta además
 *  las métricas de outbox (pending/oldest/dropped).
 */
@Composable
internal fun deviceSessionHeartbeatEffect(
    deviceSessionIdState: MutableState<String?>,
    selectedBusinessIdState: MutableState<String?>,
    bootstrapState: MutableState<ErpBootstrap?>,
    apiBaseUrlState: MutableState<String>,
) {
    // Restarts only when the session or business id changes; a new bootstrap or base URL is just
    // read on the next round.
    LaunchedEffect(deviceSessionIdState.value, selectedBusinessIdState.value) {
        while (deviceSessionIdState.value != null &&
            selectedBusinessIdState.value != null &&
            bootstrapState.value != null
        ) {
            // The wait comes first, so the first heartbeat goes out 60 seconds after the loop
            // starts.
            delay(60_000)
            // Values are read again after the wait because they may have become null meanwhile;
            // any null ends the effect.
            val sid = deviceSessionIdState.value ?: return@LaunchedEffect
            val bizId = selectedBusinessIdState.value ?: return@LaunchedEffect
            val b = bootstrapState.value ?: return@LaunchedEffect
            // A failed call is discarded and the loop keeps running.
            runCatching {
                // With an empty outbox, outboxOldestAt is sent as 0.
                ErpApi.heartbeatDeviceSession(
                    baseUrl = apiBaseUrlState.value,
                    accessToken = b.login.accessToken,
                    businessId = bizId,
                    sessionId = sid,
                    outboxPending = OutboxStore.pendingCount(),
                    outboxOldestAt = OutboxStore.all().minOfOrNull { it.createdAt } ?: 0L,
                    offlineSince = ConnectivityMonitor.offlineSince,
                    outboxDroppedCount = DroppedOpsLog.count(),
                    outboxDropped = DroppedOpsLog.all(),
                )
            }
        }
    }
}
