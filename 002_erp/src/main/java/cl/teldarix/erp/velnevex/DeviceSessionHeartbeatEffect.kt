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
    deviceSessionIdDelegate: MutableState<String?>,
    selectedBusinessIdDelegate: MutableState<String?>,
    bootstrapDelegate: MutableState<ErpBootstrap?>,
    apiBaseUrlDelegate: MutableState<String>,
) {
    // A change of session or business cancels the pending wait, so the first beat of the new loop
    // comes a full interval later.
    LaunchedEffect(deviceSessionIdDelegate.value, selectedBusinessIdDelegate.value) {
        while (deviceSessionIdDelegate.value != null &&
            selectedBusinessIdDelegate.value != null &&
            bootstrapDelegate.value != null
        ) {
            // Waits before each send, so no beat goes out at start. 60_000 ms is 60 s.
            delay(60_000)
            val sid = deviceSessionIdDelegate.value ?: return@LaunchedEffect
            val bizId = selectedBusinessIdDelegate.value ?: return@LaunchedEffect
            // The bootstrap is not a key. Once it is null, the loop ends and only resumes after a
            // session or business change.
            val b = bootstrapDelegate.value ?: return@LaunchedEffect
            // A failed beat is ignored and the loop goes on to the next interval.
            runCatching {
                ErpApi.heartbeatDeviceSession(
                    baseUrl = apiBaseUrlDelegate.value,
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
