// Stand-in for the ERP REST API that can't be had here: the restaurant tables of a business and its
// floor plan. Tables live in the "tables" collection (with businessId, so the
// overview lists them); the floor configuration is kept on the business record as floorConfig.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Keys a table PATCH may change; numbers that arrive as text are stored as numbers. */
private val TABLE_KEYS = setOf(
    "name", "capacity", "status", "currentOrderId", "linkedSiteId", "linkedSiteName", "shape", "rotation",
    "width", "height", "chairs", "floorX", "floorY", "zone", "mergedIntoId", "statusOverrides",
)
private val NUMBER_KEYS = setOf("capacity", "rotation", "width", "height", "floorX", "floorY")

private fun tableChanges(body: JsonObject): List<Pair<String, Any?>> = body.filterKeys { it in TABLE_KEYS }.map { (key, value) ->
    val v = if (key in NUMBER_KEYS && value is JsonPrimitive && value.isString) value.content.trim().toDoubleOrNull()
        ?.let { if (key == "floorX" || key == "floorY") it else it.toLong() } ?: value else value
    key to v
}

/** The business a table call is about: body businessId / linkedBusinessId, else header or the caller's. */
private fun ApplicationCall.tableBusiness(state: StubState, caller: Caller, body: JsonObject): String =
    (body.str("linkedBusinessId") ?: body.str("businessId"))?.takeIf { it.isNotBlank() }
        ?.also { requireBusiness(state, caller, it) } ?: businessId(state, caller)

private fun ApplicationCall.table(state: StubState, businessId: String): JsonObject =
    state.find("tables") { it.str("id") == parameters["id"] && it.str("businessId") == businessId }
        ?: throw HttpError(HttpStatusCode.NotFound, "Mesa no encontrada")

private fun updateTable(state: StubState, id: String, vararg changes: Pair<String, Any?>): JsonObject =
    state.updateById("tables", id) { it.with(*changes) }!!

fun Route.tableRoutes(state: StubState) {
    get("/platform/erp/tables") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        call.respondJson(buildJsonObject {
            put("tables", JsonArray(state.inBusiness("tables", businessId)))
            put("floorConfig", state.byId("businesses", businessId)?.get("floorConfig") ?: JsonNull)
        })
    }

    post("/platform/erp/tables") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = call.tableBusiness(state, caller, body)
        val name = body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw HttpError(HttpStatusCode.BadRequest, "La mesa necesita un nombre")
        val site = body.str("linkedSiteId")?.let { id -> state.byId("sites", id) }
        val table = JsonObject(emptyMap()).with(
            "id" to newId("tbl"), "businessId" to businessId, "status" to "AVAILABLE", "currentOrderId" to null,
            "linkedSiteId" to site?.str("id"), "linkedSiteName" to site?.str("name"), "rotation" to 0, "mergedIntoId" to null,
        ).with(*tableChanges(body).toTypedArray())
        call.respondJson(state.insert("tables", table), HttpStatusCode.Created)
    }

    patch("/platform/erp/tables/{id}") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val table = call.table(state, call.tableBusiness(state, caller, body))
        call.respondJson(updateTable(state, table.str("id")!!, *tableChanges(body).toTypedArray()))
    }

    delete("/platform/erp/tables/{id}") {
        val caller = call.requireCaller(state)
        val table = call.table(state, call.businessId(state, caller))
        state.write {
            removeWhere("tables") { it.str("id") == table.str("id") }
            // Tables joined to the deleted one stand alone again.
            inBusiness("tables", table.str("businessId")!!).filter { it.str("mergedIntoId") == table.str("id") }
                .forEach { t -> updateById("tables", t.str("id")!!) { it.with("mergedIntoId" to null) } }
        }
        call.respondJson(buildJsonObject { put("ok", true) })
    }

    post("/platform/erp/tables/{id}/assign") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val table = call.table(state, call.tableBusiness(state, caller, body))
        val orderId = body.str("orderId")?.takeIf { it.isNotBlank() } ?: throw HttpError(HttpStatusCode.BadRequest, "Falta el pedido")
        call.respondJson(updateTable(state, table.str("id")!!, "status" to "OCCUPIED", "currentOrderId" to orderId))
    }

    post("/platform/erp/tables/{id}/close") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val table = call.table(state, call.tableBusiness(state, caller, body))
        call.respondJson(updateTable(state, table.str("id")!!, "status" to "AVAILABLE", "currentOrderId" to null))
    }

    // The whole plan is replaced; the app's legacy key "walls" is answered alongside wallSegments.
    post("/platform/erp/tables/floor-config") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = call.tableBusiness(state, caller, body)
        val walls = body["wallSegments"] ?: body["walls"] ?: JsonArray(emptyList())
        val config = body.without("linkedBusinessId", "businessId").with("wallSegments" to walls, "walls" to walls)
        state.updateById("businesses", businessId) { it.with("floorConfig" to config) }
        call.respondJson(config)
    }
}
