package cl.teldarix.erp.velnevex

import java.time.Instant
import java.time.ZoneId

/**
 * Clock corrected by the server's Date header: capture stores the difference between the server
 * time and the local clock, and nowMs/todayIso apply it. Before any capture the offset is zero.
 */
object ClockSync {
    @Volatile
    var offsetMs: Long = 0L
        private set

    fun capture(serverMs: Long) {
        offsetMs = serverMs - System.currentTimeMillis()
    }

    fun nowMs(): Long = System.currentTimeMillis() + offsetMs

    /** Local calendar day of the corrected clock, "YYYY-MM-DD". */
    fun todayIso(): String = Instant.ofEpochMilli(nowMs()).atZone(ZoneId.systemDefault()).toLocalDate().toString()
}
