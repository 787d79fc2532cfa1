// Stand-in for the ERP REST API that can't be had here: the prepared products, promotions and
// combos lists the app loads at start (api.md §6, 29, 34 and 38), read from the stored state.
package stub

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun Route.catalogRoutes(state: StubState) {
    get("/platform/erp/products") {
        val caller = call.requireCaller(state)
        val products = state.inBusiness("products", call.businessId(state, caller))
        call.respondJson(buildJsonObject { put("products", JsonArray(products)) })
    }

    get("/platform/erp/promotions") {
        val caller = call.requireCaller(state)
        call.respondJson(JsonArray(state.inBusiness("promotions", call.businessId(state, caller))))
    }

    get("/platform/erp/combos") {
        val caller = call.requireCaller(state)
        call.respondJson(JsonArray(state.inBusiness("combos", call.businessId(state, caller))))
    }
}
