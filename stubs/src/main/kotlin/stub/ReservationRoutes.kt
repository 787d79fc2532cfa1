// Stand-in for the ERP REST API that can't be had here: the reservations of a business,
// kept in the "reservations" collection (with businessId, so the overview lists them).
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val RESERVATION_FIELDS = listOf(
    "title", "startsAt", "endsAt", "customerName", "customerPhone", "customerEmail", "employeeId", "employeeName",
    "serviceType", "notes", "color", "linkedTableId", "status",
)
private val RESERVATION_STATUSES = setOf("PENDING", "CONFIRMED", "IN_PROGRESS", "COMPLETED", "CANCELLED", "NO_SHOW")

private fun ApplicationCall.reservation(state: StubState, businessId: String): JsonObject =
    state.find("reservations") { it.str("id") == parameters["id"] && it.str("businessId") == businessId }
        ?: throw HttpError(HttpStatusCode.NotFound, "Reserva no encontrada")

private fun checkStatus(status: String?) {
    if (status != null && status !in RESERVATION_STATUSES) throw HttpError(HttpStatusCode.BadRequest, "Estado de reserva no válido: $status")
}

fun Route.reservationRoutes(state: StubState) {
    get("/platform/erp/reservations") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        call.respondJson(JsonArray(state.inBusiness("reservations", businessId).sortedBy { it.str("startsAt").orEmpty() }))
    }

    // Idempotent on clientOpId: a replayed create returns the reservation already stored.
    post("/platform/erp/reservations") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        if (body.str("title").isNullOrBlank() || body.str("startsAt").isNullOrBlank() || body.str("endsAt").isNullOrBlank())
            throw HttpError(HttpStatusCode.BadRequest, "La reserva necesita título, inicio y término")
        checkStatus(body.str("status"))
        val opId = body.str("clientOpId").orEmpty()
        val saved = state.write {
            (if (opId.isBlank()) null else find("reservations") { it.str("clientOpId") == opId && it.str("businessId") == businessId })
                ?: insert("reservations", JsonObject(emptyMap()).with(
                    "id" to newId("rsv"), "businessId" to businessId, "linkedBusinessId" to businessId, "clientOpId" to opId,
                    "status" to "PENDING", "allDay" to false, "items" to JsonArray(emptyList()),
                    "createdAt" to nowIso(), "updatedAt" to nowIso(),
                    *RESERVATION_FIELDS.mapNotNull { k -> body.str(k)?.let { k to it } }.toTypedArray(),
                ))
        }
        call.respondJson(saved, HttpStatusCode.Created)
    }

    patch("/platform/erp/reservations/{id}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val found = call.reservation(state, businessId)
        val body = call.receiveJson()
        checkStatus(body.str("status"))
        val changes = RESERVATION_FIELDS.mapNotNull { k -> (body[k] as? JsonPrimitive)?.let { k to body.str(k) } }
        val saved = state.updateById("reservations", found.str("id")!!) { it.with(*changes.toTypedArray(), "updatedAt" to nowIso()) }!!
        call.respondJson(saved)
    }

    delete("/platform/erp/reservations/{id}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val found = call.reservation(state, businessId)
        state.removeWhere("reservations") { it.str("id") == found.str("id") }
        call.respondJson(buildJsonObject { put("ok", true) })
    }
}
