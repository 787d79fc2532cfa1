// Stand-in for the ERP REST API that can't be had here: the order list the app loads at start
// (api.md §6, 42), with its summary counted from the stored orders.
package stub

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val PAID_STATUSES = setOf("PAID")
private val FULFILLED_STATUSES = setOf("FULFILLED", "COMPLETED", "DELIVERED")
private val CANCELLED_STATUSES = setOf("CANCELLED")

/** An order still waiting to be paid, prepared or delivered. */
fun isPendingOrder(order: JsonObject): Boolean {
    val status = order.str("status").orEmpty().uppercase()
    return status.isNotEmpty() && status !in PAID_STATUSES + FULFILLED_STATUSES + CANCELLED_STATUSES
}

/** ErpOrdersResponse{orders, summary{total, pending, paid, fulfilled}}, newest first. */
fun ordersResponse(orders: List<JsonObject>, limit: Int?): JsonObject {
    val sorted = orders.sortedByDescending { it.str("createdAt").orEmpty() }
    return buildJsonObject {
        put("orders", JsonArray(if (limit != null) sorted.take(limit.coerceIn(1, 1_000)) else sorted))
        put("summary", buildJsonObject {
            put("total", orders.size)
            put("pending", orders.count(::isPendingOrder))
            put("paid", orders.count { it.str("status").orEmpty().uppercase() in PAID_STATUSES })
            put("fulfilled", orders.count { it.str("status").orEmpty().uppercase() in FULFILLED_STATUSES })
        })
    }
}

fun Route.orderRoutes(state: StubState) {
    get("/platform/erp/orders") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()
        call.respondJson(ordersResponse(state.inBusiness("orders", businessId), limit))
    }
}
