/*
 * Keeps one attendance value per salesperson id in a Compose snapshot map, loaded from
 * SessionManager when the object is first used and saved back as a whole after every change.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Respaldo en memoria del estado de asistencia por vendedor, persistido en SessionManager.
 */
object LocalAttendanceState {
    private val state: SnapshotStateMap<String, String> = mutableStateMapOf<String, String>()
    private const val KV_KEY = "local_attendance_v1"

    init {
        // Any failure reading or decoding the stored value is swallowed, so the map stays empty.
        try {
            val raw = SessionManager.getMapViewState(KV_KEY)
            if (raw.isNotBlank()) state.putAll(offlineJson.decodeFromString<AttendanceMarks>(raw).marks)
        } catch (_: Throwable) {}
    }

    fun set(salespersonId: String, value: String) {
        // Blank ids are ignored, so they never reach the map or storage.
        if (salespersonId.isBlank()) return
        state[salespersonId] = value
        persist()
    }

    fun get(salespersonId: String?): String? = salespersonId?.let { state[it] }

    fun clear() {
        state.clear()
        persist()
    }

    private fun persist() {
        try { SessionManager.saveMapViewState(KV_KEY, offlineJson.encodeToString(AttendanceMarks(state.toMap()))) } catch (_: Throwable) {}
    }
}
