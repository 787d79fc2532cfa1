// Stand-in for the ERP REST API that can't be had here: customer points (the
// program kept on the business record as customerPointsProgram, points adjusted on the customers of
// "customers") and finance entries of "financeEntries" created, edited and deleted (the
// overview counts them).
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Keys of a finance entry that a PATCH may change. */
private val FINANCE_EDITABLE = listOf("title", "category", "amountCents", "status", "paymentMethod", "note", "occurredOn")

fun Route.peopleRoutes(state: StubState) {
    patch("/platform/erp/customer-points/program") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        // The settings arrive as an object, or as the JSON text of one.
        val settings = when (val raw = call.receiveJson()["settings"]) {
            is JsonObject -> raw
            is JsonPrimitive -> runCatching { Json.parseToJsonElement(raw.content).jsonObject }.getOrNull()
            else -> null
        } ?: throw HttpError(HttpStatusCode.BadRequest, "Configuración de puntos inválida")
        state.updateById("businesses", businessId) { it.with("customerPointsProgram" to settings) }
        call.respondJson(buildJsonObject { put("ok", true) })
    }

    post("/platform/erp/customer-points/adjust") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val delta = body.long("pointsDelta") ?: throw HttpError(HttpStatusCode.BadRequest, "Falta pointsDelta")
        val opId = body.str("clientOpId").orEmpty()
        val customer = state.write {
            val customer = find("customers") { it.str("id") == body.str("customerId") && it.str("businessId") == businessId }
                ?: throw HttpError(HttpStatusCode.NotFound, "Cliente no encontrado")
            // A replayed adjustment (same clientOpId) is applied once.
            if (opId.isNotEmpty() && find("pointsAdjustments") { it.str("clientOpId") == opId } != null) return@write customer
            val points = (customer.long("loyaltyPoints") ?: 0L) + delta
            if (points < 0) throw HttpError(HttpStatusCode.BadRequest, "El cliente no tiene puntos suficientes")
            insert("pointsAdjustments", buildJsonObject {
                put("id", newId("pts")); put("businessId", businessId); put("clientOpId", opId)
                put("customerId", customer.str("id")); put("pointsDelta", delta)
                put("note", body.str("note").orEmpty()); put("createdAt", nowIso())
            })
            updateById("customers", customer.str("id")!!) { it.with("loyaltyPoints" to points) }!!
        }
        call.respondJson(customer)
    }

    post("/platform/erp/finance/entries") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = body.str("businessId")?.takeIf { it.isNotBlank() }
            ?.also { requireBusiness(state, caller, it) } ?: call.businessId(state, caller)
        val opId = body.str("clientOpId").orEmpty()
        val amount = body.long("amountCents") ?: 0L
        if (amount < 0) throw HttpError(HttpStatusCode.BadRequest, "El monto no puede ser negativo")
        val entry = state.write {
            inBusiness("financeEntries", businessId).firstOrNull { opId.isNotEmpty() && it.str("clientOpId") == opId }
                ?: insert("financeEntries", buildJsonObject {
                    put("id", newId("fin")); put("businessId", businessId); put("clientOpId", opId)
                    put("category", body.str("category").orEmpty())
                    put("title", body.str("title")?.ifBlank { null } ?: body.str("category").orEmpty())
                    put("note", body.str("note").orEmpty()); put("amountCents", amount)
                    put("type", body.str("type") ?: "EXPENSE"); put("status", body.str("status") ?: "REGISTERED")
                    put("isPurchase", body.bool("isPurchase") ?: false); put("paymentMethod", body.str("paymentMethod").orEmpty())
                    put("occurredOn", body.str("occurredOn") ?: nowIso()); put("createdAt", nowIso())
                    put("workdaySessionId", inBusiness("workdays", businessId).firstOrNull { it.str("status") == "OPEN" }?.str("id"))
                })
        }
        call.respondJson(entry)
    }

    patch("/platform/erp/finance/entries/{id}") {
        val entry = call.requireFinanceEntry(state)
        val body = call.receiveJson()
        if ((body.long("amountCents") ?: 0L) < 0) throw HttpError(HttpStatusCode.BadRequest, "El monto no puede ser negativo")
        val updated = state.updateById("financeEntries", entry.str("id")!!) { current ->
            JsonObject(current + body.filterKeys { it in FINANCE_EDITABLE })
        }!!
        call.respondJson(updated)
    }

    delete("/platform/erp/finance/entries/{id}") {
        val entry = call.requireFinanceEntry(state)
        state.removeWhere("financeEntries") { it.str("id") == entry.str("id") }
        call.respondJson(buildJsonObject { put("ok", true) })
    }
}

/** The finance entry named in the path, of one of the caller's businesses, else a 404. */
private fun ApplicationCall.requireFinanceEntry(state: StubState): JsonObject {
    val caller = requireCaller(state)
    return state.byId("financeEntries", parameters["id"])?.takeIf { it.str("businessId") in caller.businessIds }
        ?: throw HttpError(HttpStatusCode.NotFound, "Movimiento no encontrado")
}
