// Stand-in for the ERP REST API that can't be had here: device sessions.
// A device registers once per business (upsert by deviceId), sends heartbeats with its outbox
// counters, and counts as online while it was seen in the last two minutes.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Duration
import java.time.Instant

private val ONLINE_WINDOW: Duration = Duration.ofMinutes(2)

fun Route.deviceSessionRoutes(state: StubState) {
    post("/platform/erp/device-sessions/register") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val deviceId = body.str("deviceId").orEmpty().trim()
        if (deviceId.isEmpty()) throw HttpError(HttpStatusCode.BadRequest, "Falta deviceId")
        val now = nowIso()
        // The app leaves out blank optional fields: a re-registration keeps what was stored.
        val sent = listOf("deviceName", "displayName", "deviceType", "platform", "appVersion")
            .mapNotNull { key -> body.str(key)?.let { key to it } }
        val fields = (sent + listOf("userId" to caller.userId, "lastSeenAt" to now)).toTypedArray()
        val session = state.write {
            update("deviceSessions", { it.str("businessId") == businessId && it.str("deviceId") == deviceId }) {
                it.with(*fields)
            } ?: insert("deviceSessions", buildJsonObject {
                put("id", newId("dev"))
                put("businessId", businessId)
                put("deviceId", deviceId)
                put("deviceName", "")
                put("displayName", "")
                put("deviceType", "UNKNOWN")
                put("platform", "")
                put("appVersion", "")
                put("createdAt", now)
            }.with(*fields))
        }
        call.respondJson(buildJsonObject { put("session", sessionJson(session)) })
    }

    post("/platform/erp/device-sessions/heartbeat") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val sessionId = body.str("sessionId").orEmpty()
        val session = state.update("deviceSessions", { it.str("id") == sessionId && it.str("businessId") == businessId }) {
            it.with(
                "lastSeenAt" to nowIso(),
                "outboxPending" to (body.long("outboxPending") ?: 0L),
                "outboxOldestAt" to (body.long("outboxOldestAt") ?: 0L),
                "offlineSince" to (body.long("offlineSince") ?: 0L),
                "outboxDroppedCount" to (body.long("outboxDroppedCount") ?: 0L),
                "outboxDropped" to (body["outboxDropped"] as? JsonArray ?: JsonArray(emptyList())),
            )
        } ?: throw HttpError(HttpStatusCode.NotFound, "Sesión de dispositivo no encontrada")
        call.respondJson(buildJsonObject {
            put("ok", true)
            put("serverTime", nowIso())
            put("session", sessionJson(session))
        })
    }

    get("/platform/erp/device-sessions") {
        val caller = call.requireCaller(state)
        val sessions = state.inBusiness("deviceSessions", call.businessId(state, caller))
            .sortedByDescending { it.str("lastSeenAt").orEmpty() }
        call.respondJson(buildJsonObject { put("sessions", JsonArray(sessions.map(::sessionJson))) })
    }

    delete("/platform/erp/device-sessions/{id}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val id = call.parameters["id"].orEmpty()
        val removed = state.removeWhere("deviceSessions") { it.str("id") == id && it.str("businessId") == businessId }
        if (removed == 0) throw HttpError(HttpStatusCode.NotFound, "Sesión de dispositivo no encontrada")
        call.respondJson(buildJsonObject { put("ok", true) })
    }
}

/** A stored session as the app reads it: `_id` and the online flag. */
private fun sessionJson(session: JsonObject): JsonObject {
    val lastSeen = session.str("lastSeenAt")?.let { runCatching { Instant.parse(it) }.getOrNull() }
    val online = lastSeen != null && lastSeen.plus(ONLINE_WINDOW).isAfter(Instant.now())
    return session.with("_id" to session.str("id"), "sessionId" to session.str("id"), "isOnline" to online)
}
