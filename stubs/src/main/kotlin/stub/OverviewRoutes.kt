// Stand-in for the ERP REST API that can't be had here: the ERP overview, assembled
// from the stored state of one business. Later endpoints that answer "a fresh overview" (workday,
// check-in, ...) call [buildOverview].
package stub

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val RECENT_SALES_LIMIT = 100

/** Statuses of a sale or finance entry that no longer count. */
private val VOID_STATUSES = setOf("VOIDED", "CANCELLED")

fun Route.overviewRoutes(state: StubState) {
    get("/platform/erp/overview") {
        val caller = call.requireCaller(state)
        call.respondJson(buildOverview(state, call.businessId(state, caller)))
    }
}

fun buildOverview(state: StubState, businessId: String): JsonObject = state.read {
    val business = byId("businesses", businessId) ?: JsonObject(emptyMap())
    val sites = inBusiness("sites", businessId)
    val inventory = inBusiness("inventory", businessId)
    val sales = inBusiness("sales", businessId).sortedByDescending { it.str("createdAt").orEmpty() }
    val countedSales = sales.filter { it.str("status") !in VOID_STATUSES }
    val orders = inBusiness("orders", businessId)
    val finance = inBusiness("financeEntries", businessId)
        .sortedByDescending { it.str("occurredOn") ?: it.str("createdAt").orEmpty() }
    val countedFinance = finance.filter { it.str("status") !in VOID_STATUSES }
    val workdays = inBusiness("workdays", businessId)
        .sortedByDescending { it.str("openedAt").orEmpty() }
        .map { workday -> workdayWithTotals(workday, countedSales) }
    val activeWorkday = workdays.firstOrNull { it.str("status") == "OPEN" }
    val activeInventory = inventory.filter { (it.str("status") ?: "ACTIVE") == "ACTIVE" }
    val lowStock = activeInventory.filter(::isLowStock)

    val totalSalesCents = countedSales.sumOf { it.long("totalCents") ?: 0L }
    val expensesCents = countedFinance.filter { it.str("type") == "EXPENSE" }.sumOf { it.long("amountCents") ?: 0L }
    // SALE entries tied to a sale document are the same money as that sale: counted once.
    val otherIncomeCents = countedFinance
        .filter { it.str("type") == "SALE" && it.str("saleDocumentId").isNullOrEmpty() }
        .sumOf { it.long("amountCents") ?: 0L }

    buildJsonObject {
        put("membership", business["erpMembership"] ?: JsonObject(emptyMap()))
        put("linkedSites", JsonArray(sites.map(::siteJson)))
        put("kpis", buildJsonObject {
            put("totalSalesCents", totalSalesCents)
            put("pendingOrders", orders.count { isPendingOrder(it) })
            put("inventoryProducts", activeInventory.size)
            put("lowStockCount", lowStock.size)
            put("walletBalanceCents", business.long("walletBalanceCents") ?: 0L)
            put("totalExpensesCents", expensesCents)
            put("totalBudgetCents", business.long("budgetCents") ?: 0L)
            put("operatingMarginCents", totalSalesCents + otherIncomeCents - expensesCents)
            put("workdayOpen", activeWorkday != null)
        })
        put("inventorySnapshot", JsonArray(inventory))
        put("recentSales", JsonArray(sales.take(RECENT_SALES_LIMIT)))
        put("alerts", JsonArray(inBusiness("alerts", businessId) + lowStock.map(::lowStockAlert)))
        put("workdays", JsonArray(workdays))
        put("activeWorkday", activeWorkday ?: JsonNull)
        put("sitePerformance", JsonArray(emptyList()))
        put("tables", JsonArray(inBusiness("tables", businessId)))
        put("team", JsonArray(inBusiness("salespeople", businessId).map { salespersonJson(state, it) }))
        put("financeEntries", JsonArray(finance))
        put("attendance", JsonArray(inBusiness("attendance", businessId).sortedByDescending { it.str("checkedInAt").orEmpty() }))
        put("floorConfig", business["floorConfig"] ?: JsonNull)
        put("categoryConfig", business["categoryConfig"] ?: JsonNull)
        put("salesConfig", business["salesConfig"] ?: JsonNull)
        put("customers", JsonArray(inBusiness("customers", businessId)))
        put("emissionTier", business.str("emissionTier") ?: "none")
        put("siiConfigured", business.bool("siiConfigured") ?: false)
        put("siiStatus", business.str("siiStatus").orEmpty())
        put("siiEnvironment", business.str("siiEnvironment") ?: "CERT")
        put("reservations", JsonArray(inBusiness("reservations", businessId)))
    }
}

/** A workday with its sales totals counted from the sales that name it (workdaySessionId). */
private fun workdayWithTotals(workday: JsonObject, sales: List<JsonObject>): JsonObject {
    val own = sales.filter { it.str("workdaySessionId") == workday.str("id") }
    return workday.with("totalSalesCents" to own.sumOf { it.long("totalCents") ?: 0L }, "salesCount" to own.size)
}

/** A tracked item at or under its minimum stock. */
fun isLowStock(item: JsonObject): Boolean =
    item.bool("trackInventory") != false &&
        (item.double("stock") ?: 0.0) <= (item.double("minimumStock") ?: item.double("minStock") ?: 0.0)

private fun lowStockAlert(item: JsonObject): JsonObject = buildJsonObject {
    put("id", "low-stock-${item.str("id")}")
    put("level", "warning")
    put("title", "Stock bajo: ${item.str("name").orEmpty()}")
    put("description", "Quedan ${item.double("stock") ?: 0.0} ${item.str("unit").orEmpty()}".trim())
}
