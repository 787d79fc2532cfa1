// Stand-in for the ERP REST API that can't be had here: the label (sticker) profiles of a business,
// kept in the "stickerProfiles" collection of the stored state.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

fun Route.stickerRoutes(state: StubState) {
    get("/platform/erp/sticker-profiles") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        call.respondJson(JsonArray(state.inBusiness("stickerProfiles", businessId).map { it.without("businessId") }))
    }

    // A profile with a known id replaces the stored one; otherwise it is stored under a new id.
    post("/platform/erp/sticker-profiles") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        if (body.str("name").isNullOrBlank()) throw HttpError(HttpStatusCode.BadRequest, "El perfil necesita un nombre.")
        if (body["elements"] !is JsonArray?) throw HttpError(HttpStatusCode.BadRequest, "elements debe ser una lista.")
        val id = body.str("id").orEmpty()
        val existing = state.find("stickerProfiles") { it.str("id") == id && id.isNotBlank() && it.str("businessId") == businessId }
        val saved = if (existing != null) {
            state.updateById("stickerProfiles", id) { old ->
                body.with("id" to id, "businessId" to businessId, "createdAt" to (old.str("createdAt") ?: nowIso()))
            }!!
        } else {
            state.insert("stickerProfiles", body.with(
                "id" to newId("stk"), "businessId" to businessId,
                "createdAt" to body.str("createdAt").orEmpty().ifBlank { nowIso() },
            ))
        }
        call.respondJson(saved.without("businessId"), HttpStatusCode.Created)
    }

    delete("/platform/erp/sticker-profiles/{id}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val id = call.parameters["id"].orEmpty()
        val removed = state.removeWhere("stickerProfiles") { it.str("id") == id && it.str("businessId") == businessId }
        if (removed == 0) throw HttpError(HttpStatusCode.NotFound, "Perfil no encontrado.")
        call.respondJson(JsonObject(mapOf("deleted" to jsonOf(id))))
    }
}
