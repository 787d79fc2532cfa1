// Stand-in for the ERP REST API that can't be had here: the Uber Eats integration of a business.
// Connected stores live in the "uberEatsStores" collection of the data file
// ({businessId, storeId, name, status, operationalStatus, offlineReason, offlineUntil}); they are
// added there by hand or by a test's seed. A pause (OFFLINE) ends by itself at its offlineUntil.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant

/** ONLINE, or OFFLINE while a pause lasts. */
fun uberOperationalStatus(store: JsonObject, now: Instant = Instant.now()): String {
    val until = store.str("offlineUntil")?.let { runCatching { Instant.parse(it) }.getOrNull() }
    return if (store.str("operationalStatus") == "OFFLINE" && (until == null || until.isAfter(now))) "OFFLINE" else "ONLINE"
}

private fun ApplicationCall.uberStore(state: StubState, caller: Caller): JsonObject {
    val businessId = parameters["bid"].orEmpty()
    requireBusiness(state, caller, businessId)
    return state.find("uberEatsStores") { it.str("businessId") == businessId && it.str("storeId") == parameters["sid"] }
        ?: throw HttpError(HttpStatusCode.NotFound, "Tienda de Uber Eats no encontrada")
}

fun Route.uberEatsRoutes(state: StubState) {
    get("/integrations/erp/businesses/{bid}") {
        val caller = call.requireCaller(state)
        val businessId = call.parameters["bid"].orEmpty()
        requireBusiness(state, caller, businessId)
        val stores = state.inBusiness("uberEatsStores", businessId).map { store ->
            buildJsonObject {
                put("storeId", store.str("storeId"))
                put("name", store.str("name"))
                put("status", store.str("status") ?: "ACTIVE")
            }
        }
        call.respondJson(buildJsonObject {
            put("integrations", buildJsonObject { put("uber_eats", buildJsonObject { put("stores", JsonArray(stores)) }) })
        })
    }

    get("/integrations/erp/businesses/{bid}/uber-eats/stores/{sid}/status") {
        val store = call.uberStore(state, call.requireCaller(state))
        val status = uberOperationalStatus(store)
        call.respondJson(buildJsonObject {
            put("status", buildJsonObject {
                put("status", status)
                put("offline_reason", if (status == "OFFLINE") store.str("offlineReason").orEmpty() else "")
            })
        })
    }

    post("/integrations/erp/businesses/{bid}/uber-eats/stores/{sid}/status") {
        val store = call.uberStore(state, call.requireCaller(state))
        val body = call.receiveJson()
        val status = body.str("status")?.uppercase()
        if (status != "ONLINE" && status != "OFFLINE") throw HttpError(HttpStatusCode.BadRequest, "Estado no válido: debe ser ONLINE u OFFLINE")
        state.update("uberEatsStores", { it.str("businessId") == store.str("businessId") && it.str("storeId") == store.str("storeId") }) {
            it.with(
                "operationalStatus" to status,
                "offlineUntil" to if (status == "OFFLINE") body.str("is_offline_until") else null,
                "offlineReason" to if (status == "OFFLINE") body.str("reason").orEmpty() else "",
                "updatedAt" to nowIso(),
            )
        }
        call.respondJson(buildJsonObject { put("status", status) })
    }
}
