package cl.teldarix.erp.velnevex

/**
 * Log persistente de operaciones descartadas por agotar reintentos.
 *
 *  • Persiste en KV bajo llave `"dropped_ops_log_v1"` para sobrevivir a cierres de app.
 *  • Degrada gracefully: si el JSON está corrupto, arranca con log vacío sin crash.
 */
object DroppedOpsLog {

    private const val KV_KEY         = "dropped_ops_log_v1"
    private const val MAX_ENTRIES    = 20   // no almacenar más de 20 entradas

    private val entries = mutableListOf<DroppedOpInfo>()
    private var total = 0

    init {
        // Carga desde KV al inicializar (fail-safe)
        runCatching {
            val raw = SessionManager.getMapViewState(KV_KEY)
            if (raw.isNotBlank()) {
                // Decoding finishes before total or entries change, so a corrupt value leaves the
                // log empty and zeroed rather than half-loaded.
                val snapshot = offlineJson.decodeFromString(
                    DroppedOpsSnapshot.serializer(),
                    raw
                )
                total = snapshot.total
                entries.addAll(snapshot.entries)
            }
        }
    }

    /**
     * Registra una operación descartada.
     * @param entry La entrada del outbox que se descartó.
     * @param error Último error registrado.
     */
    fun record(entry: OutboxEntry, error: String) {
        // total counts every drop ever recorded, not just the kept ones. After 25 drops, count()
        // returns 25 while all() holds only the last 20.
        total++
        entries.add(
            DroppedOpInfo(
                type  = entry.type,
                label = entry.label,
                at    = ClockSync.nowMs(),
                error = error.take(240)
            )
        )
        // Mantener solo las últimas MAX_ENTRIES
        while (entries.size > MAX_ENTRIES) entries.removeAt(0)
        // Runs on every record. A failed save is swallowed, so memory can hold more than storage.
        persist()
    }

    /** Número total de operaciones descartadas. */
    fun count(): Int = total

    /** Copia de las entradas almacenadas. */
    fun all(): List<DroppedOpInfo> = entries.toList()

    private fun persist() {
        runCatching {
            val snap = DroppedOpsSnapshot(total = total, entries = entries.toList())
            SessionManager.saveMapViewState(
                KV_KEY,
                offlineJson.encodeToString(DroppedOpsSnapshot.serializer(), snap)
            )
        }
    }
}
