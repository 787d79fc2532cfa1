package cl.teldarix.erp.velnevex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Monitor reactivo de conectividad. Expone `offlineMode`, `lastSyncAt` y `offlineSince`
 * como compose state, y persiste la fecha del último sync.
 */
object ConnectivityMonitor {

    var offlineMode: Boolean by mutableStateOf(false); private set
    /** Timestamp del último sync exitoso. 0 si nunca. */
    var lastSyncAt: Long by mutableStateOf(0L); private set
    /** Timestamp de cuándo se detectó el momento en que pasamos a offline. 0 si online. */
    var offlineSince: Long by mutableStateOf(0L); private set

    fun markOnline() {
        offlineMode = false
        offlineSince = 0L
        lastSyncAt = System.currentTimeMillis()
        // A failed save is ignored. The in-memory timestamp still updates.
        runCatching { SessionManager.saveMapViewState("last_sync_at", lastSyncAt.toString()) }
    }

    fun markOffline() {
        // Only the first transition sets offlineSince, so repeated offline signals keep the
        // original start time.
        if (!offlineMode) {
            offlineSince = System.currentTimeMillis()
        }
        offlineMode = true
        // Restore last_sync_at from storage.
        if (lastSyncAt == 0L) {
            // Restored from storage only while nothing is in memory. A missing, non-numeric or
            // unreadable stored value leaves 0, which shows as "—".
            lastSyncAt = runCatching { SessionManager.getMapViewState("last_sync_at").toLongOrNull() ?: 0L }
                .getOrDefault(0L)
        }
    }

    /** Registra el momento actual como último sync y lo persiste. */
    fun markSynced() {
        lastSyncAt = System.currentTimeMillis()
        runCatching { SessionManager.saveMapViewState("last_sync_at", lastSyncAt.toString()) }
    }

    /** Fecha del último sync como "dd/MM HH:mm", o "—" si nunca. */
    fun lastSyncLabel(): String {
        if (lastSyncAt == 0L) return "—"
        val d = Date(lastSyncAt)
        // Built on each call because SimpleDateFormat is not thread-safe to share.
        val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
        return fmt.format(d)
    }
}
