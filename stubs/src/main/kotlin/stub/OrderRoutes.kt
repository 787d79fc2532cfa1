// Stand-in for the ERP REST API that can't be had here: the orders of a business:
// the list with its summary counted from the stored orders, order creation with its totals and
// number, the KDS list, status changes (kept in each order's statusHistory) and the marketplace
// status changes (recorded in the "marketplaceStatusChanges" collection).
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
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

private val ORDER_STATUSES = setOf("PENDING", "PAID", "IN_PROGRESS", "READY", "FULFILLED", "CANCELLED")
private val MARKETPLACE_SOURCES = setOf("rappi", "uber_eats", "pedidosya")

/** The status names the API accepts, the Spanish ones of the KDS included. */
private fun normalizeStatus(raw: String?): String {
    val status = when (val s = raw.orEmpty().trim().uppercase()) {
        "PENDIENTE" -> "PENDING"
        "PAGADO" -> "PAID"
        "PREPARANDO", "EN_PREPARACION" -> "IN_PROGRESS"
        "LISTO" -> "READY"
        "ENTREGADO" -> "FULFILLED"
        "CANCELADO" -> "CANCELLED"
        else -> s
    }
    if (status !in ORDER_STATUSES) throw HttpError(HttpStatusCode.BadRequest, "Estado de pedido no válido: ${raw.orEmpty()}")
    return status
}

/** [order] with [status] and the change appended to its statusHistory. */
private fun withStatus(order: JsonObject, status: String, extra: Map<String, String?> = emptyMap()): JsonObject {
    val at = nowIso()
    val history = (order["statusHistory"] as? JsonArray).orEmpty() + buildJsonObject {
        put("status", status)
        put("at", at)
        extra.forEach { (k, v) -> if (v != null) put(k, v) }
    }
    return order.with("status" to status, "updatedAt" to at, "statusHistory" to JsonArray(history))
}

/** An order the caller may see, by id, in any of the caller's businesses. */
private fun callerOrder(state: StubState, caller: Caller, orderId: String?): JsonObject =
    state.find("orders") { it.str("id") == orderId && it.str("businessId") in caller.businessIds }
        ?: throw HttpError(HttpStatusCode.NotFound, "Pedido no encontrado")

/** A new order from the POST body: item totals, order total and the next order number of the business. */
fun newOrder(state: StubState, businessId: String, body: JsonObject): JsonObject {
    val items = (body["items"] as? JsonArray).orEmpty().map { it.jsonObject }.map { item ->
        val quantity = item.double("quantity") ?: 1.0
        val unit = item.long("unitPriceCents") ?: 0L
        val total = item.long("totalPriceCents")?.takeIf { it > 0 } ?: Math.round(quantity * unit)
        item.with("quantity" to quantity, "unitPriceCents" to unit, "totalPriceCents" to total)
    }
    if (items.isEmpty()) throw HttpError(HttpStatusCode.BadRequest, "El pedido no tiene productos")
    val total = items.sumOf { it.long("totalPriceCents") ?: 0L }
    val number = state.inBusiness("orders", businessId).maxOfOrNull { it.str("orderNumber")?.toIntOrNull() ?: 0 }?.plus(1) ?: 1
    val site = state.inBusiness("sites", businessId).firstOrNull()
    val order = buildJsonObject {
        put("id", newId("ord"))
        put("businessId", businessId)
        put("clientOrderId", body.str("clientOrderId").orEmpty())
        put("siteId", site?.str("id").orEmpty())
        put("siteName", site?.str("name").orEmpty())
        listOf("customerName", "customerPhone", "shippingAddress", "notes", "paymentMethod", "linkedTableId").forEach { key ->
            put(key, body.str(key).orEmpty())
        }
        put("source", body.str("source") ?: "erp")
        put("channel", body.str("channel") ?: "local")
        put("orderNumber", number.toString())
        put("subtotalCents", total)
        put("totalCents", total)
        put("createdAt", nowIso())
        put("items", JsonArray(items))
    }
    return withStatus(order, body.str("status")?.let(::normalizeStatus) ?: "PENDING")
}

fun Route.orderRoutes(state: StubState) {
    get("/platform/erp/orders") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()
        call.respondJson(ordersResponse(state.inBusiness("orders", businessId), limit))
    }

    // Idempotent on clientOrderId: a replayed order returns the one already stored.
    post("/platform/erp/orders") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = body.str("linkedBusinessId")?.takeIf { it.isNotBlank() }
            ?.also { requireBusiness(state, caller, it) } ?: call.businessId(state, caller)
        val clientOrderId = body.str("clientOrderId").orEmpty()
        val order = state.write {
            (if (clientOrderId.isBlank()) null else find("orders") { it.str("clientOrderId") == clientOrderId && it.str("businessId") == businessId })
                ?: insert("orders", newOrder(this, businessId, body))
        }
        call.respondJson(order, HttpStatusCode.Created)
    }

    // The KDS sees the orders still to be prepared or handed over.
    get("/platform/erp/kds-orders") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()
        val open = state.inBusiness("orders", businessId).filter { it.str("status") !in setOf("FULFILLED", "CANCELLED") }
        call.respondJson(ordersResponse(open, limit))
    }

    patch("/platform/orders/status") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val order = callerOrder(state, caller, body.str("orderId"))
        val status = normalizeStatus(body.str("status"))
        val updated = state.updateById("orders", order.str("id")!!) { withStatus(it, status) }!!
        call.respondJson(buildJsonObject { put("id", updated.str("id")); put("status", status) })
    }

    // A marketplace order already cancelled upstream answers CANCELLED whatever was asked.
    post("/integrations/erp/orders/{id}/marketplace-status") {
        val caller = call.requireCaller(state)
        val order = callerOrder(state, caller, call.parameters["id"])
        if (order.str("source").orEmpty().lowercase() !in MARKETPLACE_SOURCES) {
            throw HttpError(HttpStatusCode.BadRequest, "El pedido no viene de un marketplace")
        }
        val body = call.receiveJson()
        val requested = normalizeStatus(body.str("status"))
        val status = if (order.str("status") == "CANCELLED") "CANCELLED" else requested
        val reason = mapOf("reason" to body.str("reason"), "reasonDetail" to body.str("reasonDetail"))
        state.write {
            updateById("orders", order.str("id")!!) { withStatus(it, status, reason) }
            insert("marketplaceStatusChanges", buildJsonObject {
                put("id", newId("mks"))
                put("businessId", order.str("businessId"))
                put("orderId", order.str("id"))
                put("source", order.str("source"))
                put("requestedStatus", requested)
                put("status", status)
                reason.forEach { (k, v) -> if (v != null) put(k, v) }
                put("at", nowIso())
            })
        }
        call.respondJson(buildJsonObject { put("status", status) })
    }
}
