// Stand-in for the ERP REST API that can't be had here: prepared products with
// their cost, margin and available batches worked out from the ingredients' stock, production that
// consumes the ingredients, and the promotions and combos kept per business.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.floor
import kotlin.math.roundToLong

/** Whole-number fields of a product (the app sends every number as a double). */
private val PRODUCT_INT_KEYS = setOf("yieldAmount", "prepTimeMinutes", "wholesaleMinQty", "salePriceCents", "wholesalePriceCents")
private val PRODUCT_KEYS = setOf("name", "category", "subcategory", "description", "saleUnit", "yieldAmount", "salePriceCents",
    "wholesalePriceCents", "wholesaleMinQty", "prepTimeMinutes", "status", "imageUrl", "tags", "ingredients", "extras")
private val PROMOTION_TYPES = setOf("PERCENT", "FIXED", "BUY_X_GET_Y", "BUNDLE")
private val PROMOTION_KEYS = setOf("name", "description", "type", "valueCents", "percentOff", "paymentMethodDiscounts", "buyQty", "getQty",
    "bundleSize", "bundlePriceCents", "minPurchaseCents", "applicableProducts", "applicableCategories", "startDate", "endDate", "isActive", "maxUses")
private val COMBO_KEYS = setOf("name", "description", "kind", "priceCents", "isActive", "items")

private fun JsonObject.objects(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** Units an ingredient is used in per unit the item is stocked in (g of a kg item: 0.001). */
fun unitFactor(usageUnit: String, stockUnit: String): Double = when (usageUnit.lowercase() to stockUnit.lowercase()) {
    "g" to "kg", "gr" to "kg", "ml" to "l", "ml" to "lt", "cc" to "l", "cc" to "lt" -> 0.001
    "kg" to "g", "kg" to "gr", "l" to "ml", "lt" to "ml" -> 1000.0
    else -> 1.0
}

/** The unit [item] is stocked in: its weight unit when it is sold by weight. */
private fun stockUnit(item: JsonObject?): String =
    item?.str(if (item.bool("isWeighted") == true || item.str("inventoryKind") == "WEIGHT") "weightUnit" else "unit").orEmpty()

/** Stock units of its item one batch takes of [ingredient] (quantity plus waste, in the item's unit). */
fun requiredPerBatch(ingredient: JsonObject, item: JsonObject?): Double =
    (ingredient.double("quantity") ?: 0.0) * (1 + (ingredient.double("wastePercent") ?: 0.0) / 100) *
        unitFactor(ingredient.str("usageUnit").orEmpty(), stockUnit(item))

/**
 * A stored product with the figures the app shows: per ingredient its item, stock, batches and
 * cost; per product the cost of one sale unit (batch cost over the yield, optional ingredients left
 * out), the margin against the sale price and the batches the scarcest required ingredient allows.
 */
fun productWithFigures(product: JsonObject, inventory: List<JsonObject>): JsonObject {
    val ingredients = product.objects("ingredients").map { ing ->
        val item = inventory.firstOrNull { it.str("id") == ing.str("inventoryItemId") }
        val required = requiredPerBatch(ing, item)
        val stock = item?.double("stock") ?: 0.0
        ing.with(
            "inventoryItemName" to (item?.str("name") ?: ing.str("inventoryItemName").orEmpty()),
            "inventoryItemUnit" to stockUnit(item),
            "currentStock" to stock,
            "baseRequiredQuantity" to required,
            "availableBatches" to if (required > 0) floor(stock / required + 1e-9).toInt() else 0,
            "estimatedCostCents" to (required * (item?.double("costCents") ?: 0.0)).roundToLong(),
        )
    }
    val required = ingredients.filter { it.bool("optional") != true }
    val yieldAmount = (product.long("yieldAmount") ?: 1L).coerceAtLeast(1L)
    val costCents = (required.sumOf { it.long("estimatedCostCents") ?: 0L }.toDouble() / yieldAmount).roundToLong()
    return product.with(
        "ingredients" to JsonArray(ingredients),
        "estimatedCostCents" to costCents,
        "estimatedMarginCents" to (product.long("salePriceCents") ?: 0L) - costCents,
        "availableBatches" to (required.minOfOrNull { it.long("availableBatches") ?: 0L } ?: 0L),
    )
}

private fun productsBody(state: StubState, businessId: String): JsonObject {
    val inventory = state.inBusiness("inventory", businessId)
    return buildJsonObject { put("products", JsonArray(state.inBusiness("products", businessId).map { productWithFigures(it, inventory) })) }
}

/** The product fields of [body], whole numbers as such; an ingredients list sent as JSON text is read back. */
private fun productFields(body: JsonObject): Map<String, JsonElement> = body.filterKeys { it in PRODUCT_KEYS }.mapValues { (key, value) ->
    when {
        key in PRODUCT_INT_KEYS -> JsonPrimitive((value as? JsonPrimitive)?.content?.toDoubleOrNull()?.roundToLong() ?: 0L)
        (key == "ingredients" || key == "extras") && value is JsonPrimitive ->
            runCatching { Json.parseToJsonElement(value.content) as JsonArray }
                .getOrElse { throw HttpError(HttpStatusCode.BadRequest, "La lista '$key' no es JSON válido") }
        else -> value
    }
}.let { fields ->
    fields + listOf("ingredients" to "optionalPriceCents", "extras" to "priceCents").mapNotNull { (list, cents) ->
        (fields[list] as? JsonArray)?.let { arr -> list to JsonArray(arr.map { e -> (e as? JsonObject)?.let { it.with(cents to (it.double(cents) ?: 0.0).roundToLong()) } ?: e }) }
    }
}

/** True when [clientOpId] was already applied (a replayed write); records it otherwise. */
private fun alreadyApplied(state: StubState, clientOpId: String?): Boolean {
    if (clientOpId.isNullOrBlank()) return false
    if (state.byId("catalogOps", clientOpId) != null) return true
    state.insert("catalogOps", buildJsonObject { put("id", clientOpId); put("at", nowIso()) })
    return false
}

/** Refuses a promotion the app could not apply: the message says what is wrong. */
fun checkPromotion(p: JsonObject) {
    fun bad(message: String): Nothing = throw HttpError(HttpStatusCode.BadRequest, message)
    if (p.str("name").isNullOrBlank()) bad("La oferta necesita un nombre")
    val type = p.str("type").orEmpty()
    if (type !in PROMOTION_TYPES) bad("Tipo de oferta desconocido: $type")
    val byPaymentMethod = p.objects("paymentMethodDiscounts").isNotEmpty()
    when (type) {
        "PERCENT" -> if (!byPaymentMethod && (p.double("percentOff") ?: 0.0) !in 0.01..100.0) bad("El descuento debe estar entre 0 y 100%")
        "FIXED" -> if (!byPaymentMethod && (p.long("valueCents") ?: 0L) <= 0L) bad("El monto de descuento debe ser mayor a cero")
        "BUY_X_GET_Y" -> if ((p.long("buyQty") ?: 0L) < 1 || (p.long("getQty") ?: 0L) <= (p.long("buyQty") ?: 0L)) bad("En N×M se lleva más de lo que se paga")
        "BUNDLE" -> if ((p.long("bundleSize") ?: 0L) < 2 || (p.long("bundlePriceCents") ?: 0L) <= 0L) bad("El pack necesita 2 o más unidades y un precio")
    }
    p.objects("paymentMethodDiscounts").forEach {
        if (it.str("type") == "PERCENT" && (it.double("percentOff") ?: 0.0) !in 0.01..100.0) bad("El descuento por medio de pago debe estar entre 0 y 100%")
    }
    val start = p.str("startDate").orEmpty()
    val end = p.str("endDate").orEmpty()
    if (start.isNotEmpty() && end.isNotEmpty() && end < start) bad("La fecha de término es anterior a la de inicio")
    if ((p.long("maxUses") ?: 0L) < 0) bad("Los usos máximos no pueden ser negativos")
}

private fun checkCombo(c: JsonObject) {
    if (c.str("name").isNullOrBlank()) throw HttpError(HttpStatusCode.BadRequest, "El combo necesita un nombre")
    if (c.objects("items").isEmpty()) throw HttpError(HttpStatusCode.BadRequest, "El combo necesita al menos un ítem")
}

fun Route.catalogRoutes(state: StubState) {
    get("/platform/erp/products") {
        val caller = call.requireCaller(state)
        call.respondJson(productsBody(state, call.businessId(state, caller)))
    }

    post("/platform/erp/products") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        if (body.str("name").isNullOrBlank()) throw HttpError(HttpStatusCode.BadRequest, "El producto necesita un nombre")
        if (!alreadyApplied(state, body.str("clientOpId"))) {
            state.insert("products", JsonObject(productFields(body)).with(
                "id" to newId("prd"), "businessId" to businessId, "linkedBusinessId" to businessId, "stock" to 0.0,
                "createdAt" to nowIso(), "updatedAt" to nowIso(),
            ))
        }
        call.respondJson(productsBody(state, businessId))
    }

    patch("/platform/erp/products") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val id = body.str("productId").orEmpty()
        state.update("products", { it.str("id") == id && it.str("businessId") == businessId }) {
            JsonObject(it + productFields(body)).with("updatedAt" to nowIso())
        } ?: throw HttpError(HttpStatusCode.NotFound, "Producto no encontrado")
        call.respondJson(productsBody(state, businessId))
    }

    delete("/platform/erp/products/{id}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val id = call.parameters["id"].orEmpty()
        state.removeWhere("products") { it.str("id") == id && it.str("businessId") == businessId }
        call.respondJson(productsBody(state, businessId))
    }

    post("/platform/erp/products/produce") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val batches = body.double("batches") ?: 1.0
        if (batches <= 0) throw HttpError(HttpStatusCode.BadRequest, "La cantidad de lotes debe ser mayor a cero")
        state.write {
            val product = inBusiness("products", businessId).firstOrNull { it.str("id") == body.str("productId") }
                ?: throw HttpError(HttpStatusCode.NotFound, "Producto no encontrado")
            if (alreadyApplied(this, body.str("clientOpId"))) return@write
            val inventory = inBusiness("inventory", businessId)
            val allowNegative = byId("businesses", businessId)?.get("salesConfig")?.let { it as? JsonObject }?.bool("allowNegativeStock") == true
            val needs = product.objects("ingredients").filter { it.bool("optional") != true }.map { ing ->
                val item = inventory.firstOrNull { it.str("id") == ing.str("inventoryItemId") }
                    ?: throw HttpError(HttpStatusCode.BadRequest, "Ingrediente sin ítem de inventario: ${ing.str("inventoryItemName").orEmpty()}")
                item to requiredPerBatch(ing, item) * batches
            }
            needs.firstOrNull { (item, need) -> !allowNegative && need > (item.double("stock") ?: 0.0) + 1e-9 }?.let { (item, _) ->
                throw HttpError(HttpStatusCode.BadRequest, "Stock insuficiente de ${item.str("name").orEmpty()}")
            }
            val now = nowIso()
            needs.forEach { (item, need) ->
                val updated = updateById("inventory", item.str("id")!!) { it.with("stock" to stockPlus(item.double("stock"), -need)) }!!
                logMovement(state, updated, "PRODUCTION", -need, "Producción de ${product.str("name").orEmpty()}")
            }
            updateById("products", product.str("id")!!) {
                it.with("stock" to (it.double("stock") ?: 0.0) + batches * (it.long("yieldAmount") ?: 1L), "lastProducedAt" to now)
            }
        }
        call.respondJson(productsBody(state, businessId))
    }

    get("/platform/erp/promotions") {
        val caller = call.requireCaller(state)
        call.respondJson(JsonArray(state.inBusiness("promotions", call.businessId(state, caller))))
    }

    post("/platform/erp/promotions") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        checkPromotion(body)
        val opId = body.str("clientOpId")
        val saved = state.find("promotions") { opId != null && it.str("clientOpId") == opId }
            ?: state.insert("promotions", JsonObject(body.filterKeys { it in PROMOTION_KEYS }).with(
                "id" to newId("promo"), "businessId" to businessId, "clientOpId" to opId, "discountBase" to "SALE", "usedCount" to 0,
            ))
        call.respondJson(saved)
    }

    patch("/platform/erp/promotions/{id}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val id = call.parameters["id"].orEmpty()
        val body = call.receiveJson()
        val current = state.inBusiness("promotions", businessId).firstOrNull { it.str("id") == id }
            ?: throw HttpError(HttpStatusCode.NotFound, "Oferta no encontrada")
        val next = JsonObject(current + body.filterKeys { it in PROMOTION_KEYS })
        checkPromotion(next)
        call.respondJson(state.updateById("promotions", id) { next }!!)
    }

    delete("/platform/erp/promotions/{id}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val id = call.parameters["id"].orEmpty()
        if (state.removeWhere("promotions") { it.str("id") == id && it.str("businessId") == businessId } == 0)
            throw HttpError(HttpStatusCode.NotFound, "Oferta no encontrada")
        call.respondJson(buildJsonObject { put("ok", true) })
    }

    get("/platform/erp/combos") {
        val caller = call.requireCaller(state)
        call.respondJson(JsonArray(state.inBusiness("combos", call.businessId(state, caller))))
    }

    post("/platform/erp/combos") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        checkCombo(body)
        val opId = body.str("clientOpId")
        val saved = state.find("combos") { opId != null && it.str("clientOpId") == opId }
            ?: state.insert("combos", JsonObject(body.filterKeys { it in COMBO_KEYS }).with("id" to newId("combo"), "businessId" to businessId, "clientOpId" to opId))
        call.respondJson(saved)
    }

    patch("/platform/erp/combos/{id}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val id = call.parameters["id"].orEmpty()
        val body = call.receiveJson()
        val current = state.inBusiness("combos", businessId).firstOrNull { it.str("id") == id }
            ?: throw HttpError(HttpStatusCode.NotFound, "Combo no encontrado")
        val next = JsonObject(current + body.filterKeys { it in COMBO_KEYS })
        checkCombo(next)
        call.respondJson(state.updateById("combos", id) { next }!!)
    }

    delete("/platform/erp/combos/{id}") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val id = call.parameters["id"].orEmpty()
        if (state.removeWhere("combos") { it.str("id") == id && it.str("businessId") == businessId } == 0)
            throw HttpError(HttpStatusCode.NotFound, "Combo no encontrado")
        call.respondJson(buildJsonObject { put("ok", true) })
    }
}
