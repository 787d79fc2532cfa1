// Stand-in for the ERP REST API that can't be had here: the payment terminals of a business.
// The list is kept on the business record; the Mercado Pago Point devices that
// discovery finds are the records of the "mercadoPagoDevices" collection (seeded in the data file),
// since the outside service can't be reached.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private fun terminalsOf(state: StubState, businessId: String): JsonObject = buildJsonObject {
    put("terminals", state.byId("businesses", businessId)?.get("paymentTerminals") ?: JsonArray(emptyList()))
}

fun Route.paymentTerminalRoutes(state: StubState) {
    for (path in listOf("/platform/erp/payment-terminals", "/platform/erp-pos/payment-terminals")) {
        get(path) {
            val caller = call.requireCaller(state)
            call.respondJson(terminalsOf(state, call.businessId(state, caller)))
        }
    }

    // Replaces the list, in the order sent.
    patch("/platform/erp/payment-terminals") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = body.str("linkedBusinessId")?.takeIf { it.isNotBlank() }
            ?.also { requireBusiness(state, caller, it) } ?: call.businessId(state, caller)
        val terminals = runCatching { body["terminals"]!!.jsonArray.map { it.jsonObject } }
            .getOrElse { throw HttpError(HttpStatusCode.BadRequest, "terminals debe ser una lista") }
        if (terminals.any { it.str("id").isNullOrBlank() || it.str("provider").isNullOrBlank() }) {
            throw HttpError(HttpStatusCode.BadRequest, "Cada terminal necesita id y proveedor")
        }
        state.updateById("businesses", businessId) { it.with("paymentTerminals" to JsonArray(terminals)) }
        call.respondJson(terminalsOf(state, businessId))
    }

    post("/platform/erp/payment-terminals/mercadopago/discover") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = call.businessId(state, caller)
        if (body.str("accessToken").isNullOrBlank()) throw HttpError(HttpStatusCode.BadRequest, "Falta el access token de Mercado Pago")
        val storeId = body.str("storeId")?.takeIf { it.isNotBlank() }
        val posId = body.long("posId")
        val devices = state.inBusiness("mercadoPagoDevices", businessId).filter {
            (storeId == null || it.str("storeId") == storeId) && (posId == null || it.long("posId") == posId)
        }
        call.respondJson(buildJsonObject { put("terminals", JsonArray(devices.map { it.without("businessId") })) })
    }

    post("/platform/erp/payment-terminals/mercadopago/mode") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = call.businessId(state, caller)
        val mode = body.str("operatingMode")?.takeIf { it in setOf("PDV", "STANDALONE") }
            ?: throw HttpError(HttpStatusCode.BadRequest, "operatingMode debe ser PDV o STANDALONE")
        state.update("mercadoPagoDevices", { it.str("businessId") == businessId && it.str("id") == body.str("terminalId") }) {
            it.with("operatingMode" to mode)
        } ?: throw HttpError(HttpStatusCode.NotFound, "Terminal Mercado Pago no encontrada")
        call.respondJson(buildJsonObject { put("ok", true) })
    }
}
