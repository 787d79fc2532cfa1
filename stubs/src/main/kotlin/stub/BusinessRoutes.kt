// Stand-in for the ERP REST API that can't be had here: sites, the caller's businesses and the
// business access PIN. The PIN is kept as SHA-256 hex.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Keys of a stored business that never leave the server. */
private val PRIVATE_BUSINESS_KEYS = setOf("accessPinHash", "accessPin")

fun Route.businessRoutes(state: StubState) {
    // The sites of the business in the header, else of every business of the caller.
    get("/platform/sites") {
        val caller = call.requireCaller(state)
        val headerId = call.request.headers[BUSINESS_HEADER]?.trim()?.takeIf { it.isNotEmpty() }
        val businessIds = if (headerId != null) listOf(call.businessId(state, caller)) else caller.businessIds
        val sites = state.all("sites").filter { it.str("businessId") in businessIds }
        call.respondJson(JsonArray(sites.map(::siteJson)))
    }

    get("/platform/erp/businesses") {
        val caller = call.requireCaller(state)
        val businesses = caller.businessIds.mapNotNull { state.byId("businesses", it) }
        call.respondJson(JsonArray(businesses.map(::businessJson)))
    }

    patch("/platform/erp/businesses/{id}") {
        val caller = call.requireCaller(state)
        val id = call.parameters["id"].orEmpty()
        requireBusiness(state, caller, id)
        val body = call.receiveJson()
        val updated = state.updateById("businesses", id) { business ->
            var next = JsonObject(business + body.filterKeys { it !in setOf("id", "hasAccessPin") + PRIVATE_BUSINESS_KEYS })
            if ("accessPin" in body) {
                val pin = body.str("accessPin").orEmpty()
                next = if (pin.isEmpty()) next.with("accessPinHash" to null, "hasAccessPin" to false)
                else next.with("accessPinHash" to sha256Hex(pin), "hasAccessPin" to true)
            }
            next
        } ?: throw HttpError(HttpStatusCode.NotFound, "Negocio no encontrado")
        call.respondJson(businessJson(updated))
    }

    post("/platform/erp/businesses/{id}/verify-pin") {
        val caller = call.requireCaller(state)
        val business = requireBusiness(state, caller, call.parameters["id"].orEmpty())
        val pin = call.receiveJson().str("pin").orEmpty()
        val stored = business.str("accessPinHash")
        if (stored == null || stored != sha256Hex(pin)) throw HttpError(HttpStatusCode.Unauthorized, "PIN incorrecto")
        call.respondJson(buildJsonObject { put("ok", true) })
    }
}

fun businessJson(business: JsonObject): JsonObject =
    JsonObject(business - PRIVATE_BUSINESS_KEYS).with("hasAccessPin" to (business.str("accessPinHash") != null))

/** SiteSummary: both `_id` and `id`. */
fun siteJson(site: JsonObject): JsonObject = site.with("_id" to site.str("id"))
