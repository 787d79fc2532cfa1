package cl.teldarix.erp.velnevex

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Enumerates Windows device nodes via PowerShell WMI, with a short-lived
 * in-memory cache.
 *
 * Uses `Get-CimInstance Win32_PnPEntity` and reads the result as JSON.
 *
 * Thread-safe: only one query runs at a time, and only one background
 * refresh is scheduled while another is still in flight.
 */
object WindowsDeviceEnumerator {

    data class PnpEntity(
        val name: String,
        val deviceId: String,
        val pnpClass: String,
        val status: String,
    )

    /** How long the cached list is considered fresh before a background refresh is triggered. */
    private const val TTL_MS = 15_000L
    /** Timeout for the WMI query. */
    private const val QUERY_TIMEOUT_S = 20L

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // ── State ───────────────────────────────────────────────────────────────

    private val stateLock = Any()
    private val queryLock = Any()
    private val refreshLock = Any()

    @Volatile private var cache: List<PnpEntity>? = null
    @Volatile private var cacheAt: Long = 0
    @Volatile private var loaded: Boolean = false
    @Volatile private var refreshing: Boolean = false

    // Single-threaded executor for background refreshes. Daemon thread so it
    // doesn't keep the process alive.
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "WinPnp-Refresh").apply { isDaemon = true }
    }

    // ── Public API ──────────────────────────────────────────────────────────

    val isWindows: Boolean
        get() = System.getProperty("os.name", "").startsWith("Windows", ignoreCase = true)

    /**
     * Returns the cached device list. Never blocks on WMI — if the cache is
     * cold or stale, a background refresh is kicked off and this returns
     * whatever data is available (or an empty list on first call).
     */
    fun cached(): List<PnpEntity> {
        if (!isWindows) return emptyList()
        val now = System.currentTimeMillis()
        val current = cache
        // Example: data cached at 1_000 ms is still fresh at 15_999 ms and stale from 16_000 ms
        // on.
        val stale = current == null || now - cacheAt >= TTL_MS
        if (stale) refreshAsync()
        return current ?: emptyList()
    }

    /**
     * Blocking query. Only use from a background thread (IO dispatcher).
     * Returns the fresh device list, or the existing cache (or an empty list)
     * if the query fails.
     */
    fun load(): List<PnpEntity> {
        if (!isWindows) return emptyList()

        // Serialize: only one WMI query at a time across the whole process.
        return synchronized(queryLock) {
            // Double-check cache in case another thread just finished.
            synchronized(stateLock) {
                val existing = cache
                if (existing != null && System.currentTimeMillis() - cacheAt < TTL_MS) {
                    return existing
                }
            }

            // A null result leaves cache and cacheAt untouched. Callers keep the previous list,
            // and the next cached() call sees it as stale and schedules another refresh.
            val fresh = query()
            if (fresh != null) {
                synchronized(stateLock) {
                    cache = fresh
                    cacheAt = System.currentTimeMillis()
                    loaded = true
                }
            }
            // On a failed query this returns the old cache, even if it is stale, or an empty list
            // if nothing was ever loaded.
            synchronized(stateLock) { cache ?: emptyList() }
        }
    }

    /**
     * Fires a background refresh. No-op if one is already running.
     */
    fun refreshAsync() {
        if (!isWindows) return
        synchronized(refreshLock) {
            // The check and the set happen under one lock, so concurrent callers schedule at most
            // one task. The flag is cleared in finally even when load() throws.
            if (refreshing) return
            refreshing = true
        }
        executor.execute { try { load() } catch (e: Exception) { println("[WinPnp] refresh failed: ${e.message}") } finally { synchronized(refreshLock) { refreshing = false } } }
    }

    /**
     * Called at app startup to warm the cache so the first printer connect
     * doesn't pay the WMI cold-start cost.
     */
    fun warmUp() {
        refreshAsync()
    }

    // ── Derived helpers ─────────────────────────────────────────────────────

    /** True when any PnP node of class Bluetooth is present. */
    fun bluetoothRadioPresent(): Boolean {
        if (!isWindows) return true // non-Windows: assume present
        // loaded becomes true only after the first successful query, so a query that keeps failing
        // keeps this returning true.
        if (!loaded) {
            refreshAsync()
            // While we wait, optimistically say true so we don't block the UI.
            return true
        }
        return cache?.any { it.pnpClass.equals("Bluetooth", ignoreCase = true) } ?: false
    }

    /**
     * Example: "USB\VID_ABCD&PID_1234\X" gives "abcd". Only the first match counts. Returns null
     * when no four hex digits follow VID_.
     */
    fun vidOf(deviceId: String): String? =
        Regex("""VID_([0-9A-Fa-f]{4})""").find(deviceId)?.groupValues?.get(1)?.lowercase()

    /** Returns true when a device that is neither Bluetooth nor a port looks like a scanner. */
    fun looksLikeWiredScanner(entity: PnpEntity): Boolean {
        if (entity.pnpClass.equals("Bluetooth", ignoreCase = true)) return false
        if (entity.pnpClass.equals("ports", ignoreCase = true)) return false
        return looksLikeScannerTarget(entity.name, vidOf(entity.deviceId))
    }

    // ── Internal ────────────────────────────────────────────────────────────

    private fun query(): List<PnpEntity>? {
        return try {
            val script = buildString {
                // Forces UTF-8 console output so the UTF-8 reader below decodes non-ASCII device
                // names correctly.
                append("[Console]::OutputEncoding=[System.Text.Encoding]::UTF8;")
                append("Get-CimInstance Win32_PnPEntity |")
                append("Select-Object Name,DeviceID,PNPClass,Status |")
                append("ConvertTo-Json -Compress")
            }

            val process = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-Command", script,
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()

            // Stdout is drained on a separate thread while waiting, so the child never blocks on a
            // full output pipe and the timeout applies even if the output stream never closes.
            val out = CompletableFuture.supplyAsync { process.inputStream.bufferedReader(Charsets.UTF_8).readText() }
            val ok = process.waitFor(QUERY_TIMEOUT_S, TimeUnit.SECONDS)

            if (!ok) {
                process.destroyForcibly()
                println("[WinPnp] query timeout after ${QUERY_TIMEOUT_S}s")
                return null
            }
            // exitValue() is only valid because waitFor returned true, meaning the process has
            // exited.
            if (process.exitValue() != 0) {
                println("[WinPnp] query failed with exit ${process.exitValue()}")
                return null
            }

            parse(out.get(QUERY_TIMEOUT_S, TimeUnit.SECONDS))
        } catch (e: Exception) {
            println("[WinPnp] query error: ${e.message}")
            null
        }
    }

    private fun parse(raw: String): List<PnpEntity>? {
        val t = raw.trim()
        // Empty output becomes an empty list, not null, so it replaces the cache. Only null
        // (unparseable output or a non-object element) keeps the old data.
        if (t.isEmpty()) return emptyList()
        // A single JSON object is wrapped into an array.
        val arr = try {
            when (val el = json.parseToJsonElement(t)) {
                is JsonArray -> el
                is JsonObject -> JsonArray(listOf(el))
                else -> return null
            }
        } catch (e: Exception) {
            println("[WinPnp] json parse error: ${e.message}")
            return null
        }

        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val name = str(o["Name"])
            val id = str(o["DeviceID"])
            // Entries with neither a name nor an id are dropped. Any other missing field becomes
            // "".
            if (name.isEmpty() && id.isEmpty()) return@mapNotNull null
            PnpEntity(name, id,
                str(o["PNPClass"]),
                str(o["Status"]))
        }
    }

    /**
     * A missing key, a JSON null, or a nested object or array all map to "".
     */
    private fun str(element: JsonElement?): String =
        if (element != null && element !is JsonNull) {
            if (element is JsonPrimitive) element.content else ""
        } else {
            ""
        }
}
