// Stand-in for the ERP REST API that can't be had here: salespeople kept in "salespeople" with their
// business (create, edit, delete, fingerprint template), their PINs and the
// salesperson view shared with the overview's team list. PINs are kept as SHA-256 hex (pinHash),
// which the app also uses for its offline check.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

fun Route.teamRoutes(state: StubState) {
    post("/platform/erp/team/salespeople") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = body.str("businessId")?.takeIf { it.isNotBlank() }
            ?.also { requireBusiness(state, caller, it) } ?: call.businessId(state, caller)
        val name = body.str("name").orEmpty().trim()
        if (name.isEmpty()) throw HttpError(HttpStatusCode.BadRequest, "El nombre es obligatorio")
        val created = state.insert("salespeople", buildJsonObject {
            put("id", newId("sp")); put("businessId", businessId); put("name", name)
            put("email", body.str("email").orEmpty().trim()); put("role", body.str("role")?.ifBlank { null } ?: "EMPLOYEE")
            put("isActive", true); put("status", "active"); put("createdAt", nowIso())
        })
        call.respondJson(salespersonJson(state, created))
    }

    patch("/platform/erp/team/salespeople") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val salesperson = requireSalesperson(state, caller, body.str("salespersonId"))
        val updated = state.updateById("salespeople", salesperson.str("id")!!) { current ->
            var next = current
            for (key in listOf("name", "email", "role", "avatarUrl")) body.str(key)?.let { next = next.with(key to it.trim()) }
            body.str("pin")?.trim()?.takeIf { it.isNotEmpty() }?.let { next = next.with("pinHash" to sha256Hex(it)) }
            next
        }!!
        call.respondJson(salespersonJson(state, updated))
    }

    delete("/platform/erp/team/salespeople/{id}") {
        val caller = call.requireCaller(state)
        val salesperson = requireSalesperson(state, caller, call.parameters["id"])
        state.removeWhere("salespeople") { it.str("id") == salesperson.str("id") }
        call.respondJson(buildJsonObject { put("ok", true) })
    }

    patch("/platform/erp/team/salespeople/fingerprint") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val salesperson = requireSalesperson(state, caller, body.str("salespersonId"))
        val template = body.str("fingerprintTemplate").orEmpty()
        val updated = state.updateById("salespeople", salesperson.str("id")!!) {
            it.with("fingerprintTemplate" to template.takeIf(String::isNotEmpty))
        }!!
        call.respondJson(salespersonJson(state, updated))
    }

    post("/platform/erp/team/salespeople/set-pin") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val salesperson = requireSalesperson(state, caller, body.str("salespersonId"))
        val pin = body.str("pin").orEmpty().trim()
        val updated = state.updateById("salespeople", salesperson.str("id")!!) {
            it.with("pinHash" to pin.takeIf(String::isNotEmpty)?.let(::sha256Hex)).without("pin")
        }!!
        call.respondJson(salespersonJson(state, updated))
    }

    post("/platform/erp/team/salespeople/verify-pin") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        checkPin(requireSalesperson(state, caller, body.str("salespersonId")), body.str("pin"))
        call.respondJson(buildJsonObject { put("ok", true) })
    }

    post("/salesperson/{id}/auth") {
        val caller = call.requireCaller(state)
        val salesperson = requireSalesperson(state, caller, call.parameters["id"])
        checkPin(salesperson, call.receiveJson().str("pin"))
        call.respondJson(buildJsonObject { put("ok", true) })
    }
}

/** A salesperson of one of the caller's businesses, else a 404. */
fun requireSalesperson(state: StubState, caller: Caller, id: String?): JsonObject =
    state.byId("salespeople", id)?.takeIf { it.str("businessId") in caller.businessIds }
        ?: throw HttpError(HttpStatusCode.NotFound, "Vendedor no encontrado")

private fun checkPin(salesperson: JsonObject, pin: String?) {
    val stored = salesperson.str("pinHash")
    if (stored == null || pin == null || !stored.equals(sha256Hex(pin.trim()), ignoreCase = true)) {
        throw HttpError(HttpStatusCode.Unauthorized, "PIN incorrecto")
    }
}

/**
 * SalespersonSummary: the stored record with hasPin, the open attendance and the sales attended
 * (by salespersonId or by name) worked out from the state.
 */
fun salespersonJson(state: StubState, salesperson: JsonObject): JsonObject {
    val id = salesperson.str("id")
    val name = salesperson.str("name")
    val hasPin = salesperson.str("pinHash") != null
    val openAttendance = state.inBusiness("attendance", salesperson.str("businessId").orEmpty())
        .filter { it.str("salespersonId") == id && it.str("status") == "CHECKED_IN" }
        .maxByOrNull { it.str("checkedInAt").orEmpty() }
    val sales = state.inBusiness("sales", salesperson.str("businessId").orEmpty()).filter {
        it.str("status") != "VOIDED" && (it.str("salespersonId") == id || (name != null && it.str("attendedBy") == name))
    }
    val storedMethods = (salesperson["authMethods"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
    val methods = if (hasPin && "PIN" !in storedMethods) storedMethods + "PIN" else storedMethods
    return salesperson.without("pin").with(
        "hasPin" to hasPin,
        "hasFingerprint" to !salesperson.str("fingerprintTemplate").isNullOrEmpty(),
        "hasFaceId" to !salesperson.str("faceIdTemplate").isNullOrEmpty(),
        "authMethods" to JsonArray(methods.map(::JsonPrimitive)),
        "attendanceId" to openAttendance?.str("id"),
        "attendanceStatus" to (if (openAttendance != null) "CHECKED_IN" else "CHECKED_OUT"),
        "sales" to sales.size,
        "salesCents" to sales.sumOf { it.long("totalCents") ?: 0L },
    )
}
