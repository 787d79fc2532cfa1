package cl.teldarix.erp.velnevex

/**
 * Cola local de operaciones pendientes. Persiste en SessionManager con la clave
 * "outbox_queue_v1".
 */
object OutboxStore {

    private const val KV_KEY = "outbox_queue_v1"

    /** Devuelve todas las entries pendientes (en orden de encolado). */
    fun all(): List<OutboxEntry> =
        runCatching {
            // Any read or decode failure yields an empty list, so the next write replaces the
            // stored queue.
            val raw = SessionManager.getMapViewState(KV_KEY)
            if (raw.isBlank()) emptyList()
            else offlineJson.decodeFromString(OutboxQueue.serializer(), raw).entries
        }.getOrDefault(emptyList())

    private fun persist(entries: List<OutboxEntry>) {
        // Write errors are discarded, so callers get no signal that the queue was not saved.
        runCatching {
            SessionManager.saveMapViewState(KV_KEY, offlineJson.encodeToString(OutboxQueue.serializer(), OutboxQueue(entries)))
        }
    }

    fun enqueue(entry: OutboxEntry) {
        persist(all() + entry)
    }

    fun remove(id: String) {
        // Drops every entry with this id.
        persist(all().filterNot { it.id == id })
    }

    fun bumpAttempt(id: String) {
        persist(all().map { if (it.id == id) it.copy(attempts = it.attempts + 1) else it })
    }

    fun pendingCount(): Int = all().size

    /** Genera un id de la forma "op-<epoch-ms>-<entero aleatorio 0..99998>". */
    fun newId(): String =
        "op-${System.currentTimeMillis()}-${(Math.random() * 99999).toInt()}"
}
