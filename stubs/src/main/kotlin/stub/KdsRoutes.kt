// Stand-in for the ERP REST API that can't be had here: the kitchen display zones of a business,
// kept in the "kdsZones" collection; every call answers the whole list.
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

private fun zoneList(state: StubState, businessId: String): JsonArray =
    JsonArray(state.inBusiness("kdsZones", businessId).sortedBy { it.long("sortOrder") ?: 0L }.map { it.without("businessId") })

private fun ApplicationCall.zone(state: StubState, businessId: String): JsonObject =
    state.find("kdsZones") { it.str("id") == parameters["id"] && it.str("businessId") == businessId }
        ?: throw HttpError(HttpStatusCode.NotFound, "Zona no encontrada")

fun Route.kdsRoutes(state: StubState) {
    get("/platform/erp/kds-zones") {
        val caller = call.requireCaller(state)
        call.respondJson(zoneList(state, call.businessId(state, caller)))
    }

    post("/platform/erp/kds-zones") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val name = body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw HttpError(HttpStatusCode.BadRequest, "La zona necesita un nombre")
        state.write {
            val next = inBusiness("kdsZones", businessId).maxOfOrNull { it.long("sortOrder") ?: 0L }?.plus(1) ?: 0L
            insert("kdsZones", JsonObject(emptyMap()).with(
                "id" to newId("kz"), "businessId" to businessId, "name" to name,
                "stationFilter" to (body.str("stationFilter")?.trim()?.ifEmpty { null } ?: "COCINA"),
                "isActive" to true, "sortOrder" to next,
            ))
        }
        call.respondJson(zoneList(state, businessId), HttpStatusCode.Created)
    }

    patch("/platform/erp/kds-zones/{id}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val zone = call.zone(state, businessId)
        val body = call.receiveJson()
        val name = body.str("name")?.trim()
        if (name != null && name.isEmpty()) throw HttpError(HttpStatusCode.BadRequest, "La zona necesita un nombre")
        state.updateById("kdsZones", zone.str("id")!!) {
            it.with(
                "name" to (name ?: it.str("name")),
                "stationFilter" to (body.str("stationFilter")?.trim()?.ifEmpty { null } ?: it.str("stationFilter")),
                "isActive" to (body.bool("isActive") ?: it.bool("isActive") ?: true),
            )
        }
        call.respondJson(zoneList(state, businessId))
    }

    delete("/platform/erp/kds-zones/{id}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val zone = call.zone(state, businessId)
        state.removeWhere("kdsZones") { it.str("id") == zone.str("id") }
        call.respondJson(zoneList(state, businessId))
    }
}
