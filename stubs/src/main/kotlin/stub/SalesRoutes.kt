// Stand-in for the ERP REST API that can't be had here: processing a walk-in sale and emitting its
// tax document, and the colaciones of internal consumption. A sale is totalled from its lines, lowers the stock of
// what it sold (logged in "inventoryMovements"), is numbered per document type and recorded in "sales" (the overview's recent sales
// and the open workday); emission numbers DTE folios per document type (39 boleta, 33 factura).
// Voiding a sale marks it VOIDED with its reason and gives back the stock it took.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlin.math.roundToLong

fun Route.salesRoutes(state: StubState) {
    post("/platform/erp/sales/process") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = body.str("linkedBusinessId")?.takeIf { it.isNotBlank() }
            ?.also { requireBusiness(state, caller, it) } ?: call.businessId(state, caller)
        val lines = (body["lines"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
        if (lines.isEmpty()) throw HttpError(HttpStatusCode.BadRequest, "La venta no tiene líneas")
        val clientSaleId = body.str("clientSaleId").orEmpty()
        val sale = state.write {
            // A replayed sale (same clientSaleId) answers the one already recorded.
            if (clientSaleId.isNotEmpty()) {
                find("sales") { it.str("businessId") == businessId && it.str("clientSaleId") == clientSaleId }
                    ?.let { return@write it }
            }
            lines.forEach { lowerStock(this, businessId, it.str("source").orEmpty(), it.str("refId").orEmpty(), it.double("quantity") ?: 1.0) }
            val items = lines.map { saleItem(this, it) }
            val total = items.sumOf { it.long("totalPriceCents") ?: 0L }
            val taxRate = body.double("taxRate") ?: 0.0
            val documentType = body.str("documentType")?.uppercase()?.ifBlank { null } ?: "BOLETA"
            val number = nextCounter(this, "sale-number:$businessId:$documentType")
            val workday = inBusiness("workdays", businessId).firstOrNull { it.str("status") == "OPEN" }
            val business = byId("businesses", businessId)
            insert("sales", buildJsonObject {
                put("id", newId("sale"))
                put("businessId", businessId)
                put("clientSaleId", clientSaleId)
                put("siteName", inBusiness("sites", businessId).firstOrNull()?.str("name") ?: business?.str("name").orEmpty())
                put("customerName", body.str("customerName").orEmpty())
                put("customerRut", body.str("customerRut").orEmpty())
                put("status", "PAID")
                put("source", "pos")
                put("channel", "walk-in")
                put("orderNumber", number.toString())
                put("paymentMethod", body.str("paymentMethod").orEmpty())
                put("attendedBy", body.str("attendedBy").orEmpty())
                put("documentType", documentType)
                put("folio", number)
                put("itemCount", lines.count { it.str("source") != "discount" })
                val subtotal = if (taxRate > 0) (total / (1 + taxRate)).roundToLong() else total
                put("totalCents", total)
                put("subtotalCents", subtotal)
                put("grandTotalCents", items.sumOf { (it.long("totalPriceCents") ?: 0L).coerceAtLeast(0L) })
                put("taxAmountCents", total - subtotal)
                put("discountAmountCents", -items.sumOf { (it.long("totalPriceCents") ?: 0L).coerceAtMost(0L) })
                put("taxRate", taxRate)
                put("createdAt", nowIso())
                put("workdaySessionId", workday?.str("id"))
                put("items", JsonArray(items))
            })
        }
        call.respondJson(sale)
    }

    post("/platform/erp/sales/{id}/void") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val saleId = call.parameters["id"].orEmpty()
        val reason = body.str("reason").orEmpty().trim()
        val voided = state.write {
            val sale = find("sales") { it.str("id") == saleId && it.str("businessId") == businessId }
                ?: throw HttpError(HttpStatusCode.NotFound, "Venta no encontrada")
            if (sale.str("status") in setOf("VOIDED", "CANCELLED")) throw HttpError(HttpStatusCode.Conflict, "La venta ya está anulada")
            if (reason.isEmpty()) throw HttpError(HttpStatusCode.BadRequest, "Indica el motivo de la anulación")
            (sale["items"] as? JsonArray)?.map { it.jsonObject }.orEmpty().forEach {
                lowerStock(this, businessId, it.str("source").orEmpty(), it.str("refId").orEmpty(), -(it.double("quantity") ?: 1.0))
            }
            updateById("sales", saleId) {
                it.with(
                    "status" to "VOIDED", "voidReason" to reason, "voidedAt" to nowIso(),
                    "voidedBy" to body.str("operatorName").orEmpty(),
                    "voidCustomerName" to body.str("customerName").orEmpty(),
                    "voidCustomerRut" to body.str("customerRut").orEmpty(),
                    "voidCustomerEmail" to body.str("customerEmail").orEmpty(),
                )
            }
        }
        call.respondJson(voided!!)
    }

    post("/platform/erp/dte/emit-sale-document") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val saleId = body.str("saleId").orEmpty()
        val documentType = body.str("documentType")?.uppercase().orEmpty()
        val tipoDte = if (documentType == "FACTURA") 33 else 39
        val business = state.byId("businesses", businessId)
        val result = state.write {
            val sale = find("sales") { it.str("id") == saleId && it.str("businessId") == businessId }
            val tier = business?.str("emissionTier") ?: "none"
            val refusal = when {
                sale == null -> "Venta no encontrada"
                tier == "none" -> "El plan del negocio no emite documentos tributarios"
                tipoDte == 33 && tier != "boleta-factura" -> "El plan del negocio no emite facturas"
                tipoDte == 33 && body.str("customerRut").isNullOrBlank() -> "La factura requiere el RUT del cliente"
                else -> null
            }
            if (refusal != null) return@write emitResult(false, refusal, tipoDte)
            // Emitting the same sale twice answers the emission already made.
            find("emissions") { it.str("saleId") == saleId }?.let { return@write it.without("id", "saleId", "businessId") }
            val folio = nextCounter(this, "dte-folio:$businessId:$tipoDte")
            val ambiente = body.str("ambiente") ?: "certificacion"
            val emission = emitResult(true, "Documento aceptado", tipoDte).with(
                "trackId" to "T${tipoDte}-${folio}-${System.currentTimeMillis() % 100_000}",
                "folio" to folio,
                "rutEmisor" to (business?.str("taxId") ?: ""),
                "ambiente" to ambiente,
                "ted" to "<TED><DD><RE>${business?.str("taxId").orEmpty()}</RE><TD>$tipoDte</TD><F>$folio</F></DD></TED>",
            )
            insert("emissions", emission.with("id" to newId("dte"), "saleId" to saleId, "businessId" to businessId))
            updateById("sales", saleId) {
                it.with("folio" to folio, "documentType" to documentType, "saleDocumentId" to "DTE-$tipoDte-$folio")
            }
            emission
        }
        call.respondJson(result)
    }

    // The colaciones (staff meals) of the business, as stored.
    get("/platform/erp/colaciones") {
        val caller = call.requireCaller(state)
        call.respondJson(buildJsonObject { put("colaciones", JsonArray(state.inBusiness("colaciones", call.businessId(state, caller)))) })
    }

    get("/platform/erp/dte/emission/{saleId}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val saleId = call.parameters["saleId"].orEmpty()
        state.find("sales") { it.str("id") == saleId && it.str("businessId") == businessId }
            ?: throw HttpError(HttpStatusCode.NotFound, "Venta no encontrada")
        val emission = state.find("emissions") { it.str("saleId") == saleId && it.str("businessId") == businessId }
            ?: return@get call.respondJson(buildJsonObject {
                put("emitted", false)
                put("message", "La venta no tiene documento emitido")
            })
        call.respondJson(buildJsonObject {
            put("emitted", true)
            put("message", emission.str("message").orEmpty())
            put("tipoDte", emission.long("tipoDte") ?: 0L)
            put("dteFolio", emission.long("folio") ?: 0L)
            put("rutEmisor", emission.str("rutEmisor").orEmpty())
            put("trackId", emission.str("trackId"))
            put("ambiente", emission.str("ambiente").orEmpty())
            put("pdf417", emission.str("pdf417").orEmpty())
        })
    }
}

/** The next number of a counter kept in the state's values (1, 2, 3, ...). */
private fun nextCounter(state: StubState, key: String): Long {
    val next = ((state.value(key) as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L) + 1
    state.setValue(key, JsonPrimitive(next))
    return next
}

private fun emitResult(ok: Boolean, message: String, tipoDte: Int): JsonObject = buildJsonObject {
    put("ok", ok)
    put("message", message)
    put("needsSiiConfig", false)
    put("tipoDte", tipoDte)
    put("folio", 0)
    put("steps", JsonArray(listOf(buildJsonObject {
        put("name", "emision")
        put("status", if (ok) "OK" else "ERROR")
        put("detail", message)
    })))
}

/** A sale line as the overview's RecentSaleSummary item. */
private fun saleItem(state: StubState, line: JsonObject): JsonObject {
    val quantity = line.double("quantity") ?: 1.0
    val unitPrice = line.long("unitPriceCents") ?: 0L
    val inventory = if (line.str("source") == "inventory") state.byId("inventory", line.str("refId")) else null
    val weighted = inventory?.let { it.bool("isWeighted") == true || it.str("inventoryKind") == "WEIGHT" } ?: false
    return buildJsonObject {
        put("productName", line.str("name").orEmpty())
        put("quantity", quantity)
        put("unitPriceCents", unitPrice)
        put("totalPriceCents", line.long("lineTotalCents") ?: (quantity * unitPrice).roundToLong())
        put("optionSummary", line.str("optionSummary").orEmpty())
        put("source", line.str("source").orEmpty())
        put("refId", line.str("refId").orEmpty())
        put("isWeighted", weighted)
        put("inventoryKind", if (weighted) "WEIGHT" else "UNIT")
        put("unit", inventory?.str("unit") ?: line.str("unitLabel") ?: "unidad")
        put("weightUnit", inventory?.str("weightUnit") ?: "kg")
    }
}

/**
 * Lowers the stock of what a line sold: an inventory item by its quantity; a prepared product by
 * its ingredients (or one of its available batches when it has none); a combo by each of its items.
 */
private fun lowerStock(state: StubState, businessId: String, source: String, refId: String, quantity: Double) {
    when (source) {
        "inventory" -> state.update("inventory", { it.str("id") == refId && it.str("businessId") == businessId }) {
            if (it.bool("trackInventory") == false) it else it.with("stock" to stockPlus(it.double("stock"), -quantity))
        }?.takeIf { it.bool("trackInventory") != false }?.let { logMovement(state, it, "SALE", -quantity, if (quantity < 0) "Venta anulada" else "Venta") }
        "prepared" -> {
            val product = state.find("products") { it.str("id") == refId && it.str("businessId") == businessId } ?: return
            val ingredients = (product["ingredients"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
                .filter { it.bool("optional") != true && !it.str("inventoryItemId").isNullOrBlank() }
            if (ingredients.isEmpty()) {
                state.updateById("products", refId) { it.with("availableBatches" to ((it.long("availableBatches") ?: 0L) - quantity.toLong()).coerceAtLeast(0)) }
            } else ingredients.forEach { ing ->
                lowerStock(state, businessId, "inventory", ing.str("inventoryItemId")!!, (ing.double("quantity") ?: 0.0) * quantity)
            }
        }
        "combo" -> {
            val combo = state.find("combos") { it.str("id") == refId && it.str("businessId") == businessId } ?: return
            (combo["items"] as? JsonArray)?.map { it.jsonObject }.orEmpty().forEach { item ->
                lowerStock(state, businessId, item.str("source") ?: "prepared", item.str("refId").orEmpty(), (item.double("quantity") ?: 1.0) * quantity)
            }
        }
    }
}
