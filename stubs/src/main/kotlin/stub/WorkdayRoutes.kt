// Stand-in for the ERP REST API that can't be had here: workdays and finance
// entries. Workdays live in "workdays" (opening/closing cash, times); their sales are the
// "sales" naming them by workdaySessionId; attendance marks in "attendance" with their durations;
// a workday's stock movements are the "inventoryMovements" made while it was open, its finance the
// "financeEntries" naming it or booked while it was open.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Duration
import java.time.Instant

fun Route.workdayRoutes(state: StubState) {
    post("/platform/erp/workday/open") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        state.write {
            // A replayed open while one is already open changes nothing.
            if (inBusiness("workdays", businessId).none { it.str("status") == "OPEN" }) {
                val siteId = body.str("linkedSiteId")?.takeIf { it.isNotBlank() }
                insert("workdays", buildJsonObject {
                    put("id", newId("wd")); put("businessId", businessId); put("linkedSiteId", siteId)
                    put("linkedSiteName", byId("sites", siteId)?.str("name") ?: "Operacion general")
                    put("status", "OPEN"); put("openingCashCents", body.long("openingCashCents") ?: 0L)
                    put("closingCashCents", 0L); put("openedAt", nowIso()); put("closedAt", null as String?); put("note", null as String?)
                })
            }
        }
        call.respondJson(buildOverview(state, businessId))
    }

    post("/platform/erp/workday/close") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        state.write {
            val workday = requireWorkday(state, businessId, body.str("sessionId"))
            if (workday.str("status") == "OPEN") {
                updateById("workdays", workday.str("id")!!) {
                    it.with(
                        "status" to "CLOSED", "closingCashCents" to (body.long("closingCashCents") ?: 0L),
                        "closedAt" to nowIso(), "note" to body.str("note").orEmpty(),
                    )
                }
            }
        }
        call.respondJson(buildOverview(state, businessId))
    }

    post("/platform/erp/workday/check-in") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val opId = body.str("clientOpId").orEmpty()
        state.write {
            if (opId.isNotEmpty() && inBusiness("attendance", businessId).any { it.str("clientOpId") == opId }) return@write
            val workday = requireWorkday(state, businessId, body.str("sessionId"))
            if (workday.str("status") != "OPEN") throw HttpError(HttpStatusCode.Conflict, "La jornada está cerrada")
            val person = requireSalesperson(state, caller, body.str("salespersonId"))
            if (inBusiness("attendance", businessId).any { it.str("salespersonId") == person.str("id") && it.str("status") == "CHECKED_IN" }) {
                throw HttpError(HttpStatusCode.Conflict, "${person.str("name")} ya marcó entrada")
            }
            insert("attendance", buildJsonObject {
                put("id", newId("att")); put("businessId", businessId); put("linkedBusinessId", businessId)
                put("workdaySessionId", workday.str("id")); put("salespersonId", person.str("id"))
                put("salespersonName", person.str("name").orEmpty()); put("salespersonRole", person.str("role").orEmpty())
                put("status", "CHECKED_IN"); put("checkedInAt", nowIso()); put("checkedOutAt", null as String?)
                put("durationMinutes", 0); put("note", ""); put("clientOpId", opId)
            })
        }
        call.respondJson(buildOverview(state, businessId))
    }

    post("/platform/erp/workday/check-out") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val opId = body.str("clientOpId").orEmpty()
        state.write {
            if (opId.isNotEmpty() && inBusiness("attendance", businessId).any { it.str("checkOutOpId") == opId }) return@write
            val open = inBusiness("attendance", businessId).filter { it.str("status") == "CHECKED_IN" }
            val mark = body.str("attendanceId")?.let { id -> open.firstOrNull { it.str("id") == id } }
                ?: open.filter { a ->
                    a.str("salespersonId") == body.str("salespersonId") &&
                        (body.str("sessionId") == null || a.str("workdaySessionId") == body.str("sessionId"))
                }.maxByOrNull { it.str("checkedInAt").orEmpty() }
                ?: throw HttpError(HttpStatusCode.NotFound, "No hay una entrada abierta para marcar la salida")
            val now = Instant.now()
            updateById("attendance", mark.str("id")!!) {
                it.with(
                    "status" to "CHECKED_OUT", "checkedOutAt" to now.toString(), "checkOutOpId" to opId,
                    "durationMinutes" to minutesBetween(it.str("checkedInAt"), now),
                )
            }
        }
        call.respondJson(buildOverview(state, businessId))
    }

    get("/platform/erp/workday/{id}/detail") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        call.respondJson(workdayDetail(state, requireWorkday(state, businessId, call.parameters["id"])))
    }
}

private fun requireWorkday(state: StubState, businessId: String, id: String?): JsonObject =
    state.find("workdays") { it.str("id") == id && it.str("businessId") == businessId }
        ?: throw HttpError(HttpStatusCode.NotFound, "Jornada no encontrada")

/** Whole minutes from [from] (ISO instant) to [to]; 0 when [from] is missing. */
fun minutesBetween(from: String?, to: Instant): Long =
    from?.let { runCatching { Duration.between(Instant.parse(it), to).toMinutes().coerceAtLeast(0) }.getOrNull() } ?: 0L

/** WorkdayDetailResponse: the workday, its attendance, sales (totals without voided ones), movements and finance. */
fun workdayDetail(state: StubState, workday: JsonObject): JsonObject = state.read {
    val id = workday.str("id")
    val businessId = workday.str("businessId").orEmpty()
    val openedAt = workday.str("openedAt").orEmpty()
    val closedAt = workday.str("closedAt") ?: "9999"
    fun during(record: JsonObject) = record.str("createdAt").orEmpty().let { it >= openedAt && it <= closedAt }
    val sales = inBusiness("sales", businessId).filter { it.str("workdaySessionId") == id }.sortedBy { it.str("createdAt").orEmpty() }
    val counted = sales.filter { it.str("status") != "VOIDED" && it.str("status") != "CANCELLED" }
    buildJsonObject {
        put("workday", buildJsonObject {
            put("id", id); put("linkedBusinessId", businessId)
            put("linkedBusinessName", byId("businesses", businessId)?.str("name").orEmpty())
            put("linkedSiteId", workday.str("linkedSiteId")); put("status", workday.str("status"))
            put("openingCashCents", workday.long("openingCashCents") ?: 0L); put("closingCashCents", workday.long("closingCashCents") ?: 0L)
            put("openedAt", workday.str("openedAt")); put("closedAt", workday.str("closedAt")); put("note", workday.str("note").orEmpty())
        })
        put("attendance", JsonArray(inBusiness("attendance", businessId).filter { it.str("workdaySessionId") == id }.map { a ->
            // An open mark shows the minutes worked so far.
            if (a.str("status") == "CHECKED_IN") a.with("durationMinutes" to minutesBetween(a.str("checkedInAt"), Instant.now())) else a
        }))
        put("sales", JsonArray(sales.map { s ->
            buildJsonObject {
                put("id", s.str("id")); put("saleDocumentId", s.str("saleDocumentId").orEmpty())
                put("documentType", s.str("documentType").orEmpty()); put("folio", s.long("folio") ?: 0L)
                put("customerName", s.str("customerName").orEmpty()); put("paymentMethod", s.str("paymentMethod").orEmpty())
                put("attendedBy", s.str("attendedBy").orEmpty()); put("status", s.str("status").orEmpty())
                val total = s.long("totalCents") ?: 0L
                val net = s.long("subtotalCents") ?: total
                put("totalCents", total); put("netCents", net); put("taxCents", total - net)
                put("itemCount", s.long("itemCount") ?: 0L); put("createdAt", s.str("createdAt"))
            }
        }))
        put("totalSalesCents", counted.sumOf { it.long("totalCents") ?: 0L })
        put("salesCount", counted.size)
        put("movements", JsonArray(inBusiness("inventoryMovements", businessId).filter(::during)))
        put("finance", JsonArray(inBusiness("financeEntries", businessId).filter { f ->
            f.str("workdaySessionId") == id || (f.str("workdaySessionId") == null && during(f))
        }))
    }
}
