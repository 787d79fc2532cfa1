// Stand-in for the ERP REST API that can't be had here: inventory items (create, edit, adjust, count
// in batches, bulk upsert, generated barcodes, product images), the product catalog, warehouses and
// purchase entries. Items live in "inventory", each stock change is
// logged in "inventoryMovements", images in "productImages" (served back at /uploads/{file}), the
// shared catalog in "productCatalog", warehouses in "warehouses", purchases in "financeEntries".
package stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.util.Base64

private const val INVENTORY = "inventory"
private const val MOVEMENTS = "inventoryMovements"
private const val CATALOG = "productCatalog"

/** PATCH keys whose string values are numbers. */
private val LONG_KEYS = setOf("priceCents", "costCents", "wholesalePriceCents")
private val INT_KEYS = setOf("wholesaleMinQty", "unitsPerPack", "packsPerCase")
private val DOUBLE_KEYS = setOf("stock", "minimumStock", "minStock", "contentPerUnit", "linkedItemQuantity")

/** Fields a new item takes from the create body (initialStock becomes stock). */
private val ITEM_FIELDS = listOf(
    "name", "barcode", "sku", "category", "subcategory", "brand", "description", "priceCents", "costCents",
    "wholesalePriceCents", "wholesaleMinQty", "minimumStock", "unit", "inventoryKind", "contentUnit", "contentPerUnit",
    "unitsPerPack", "packsPerCase", "allowsLooseFraction", "isWeighted", "weightUnit", "packages",
    "linkedInventoryItemId", "linkedItemQuantity", "imageUrl",
)

fun Route.inventoryRoutes(state: StubState) {
    post("/platform/erp/inventory/items") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = body.str("businessId")?.takeIf { it.isNotBlank() }
            ?.also { requireBusiness(state, caller, it) } ?: call.businessId(state, caller)
        val opId = body.str("clientOpId").orEmpty()
        val item = state.write {
            inBusiness(INVENTORY, businessId).firstOrNull { opId.isNotEmpty() && it.str("clientOpId") == opId }
                ?: createItem(state, businessId, body, body.double("initialStock") ?: 0.0, "Stock inicial")
        }
        call.respondJson(buildJsonObject { put("items", JsonArray(listOf(item))) })
    }

    patch("/platform/erp/inventory/items") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val itemId = body.str("itemId") ?: throw HttpError(HttpStatusCode.BadRequest, "Falta itemId")
        val item = state.write {
            val current = requireItem(state, businessId, itemId)
            val changes = body.without("itemId").mapValues { (key, value) ->
                val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content
                when {
                    text == null -> value
                    key in LONG_KEYS -> JsonPrimitive(parseNumber(key, text).toLong())
                    key in INT_KEYS -> JsonPrimitive(parseNumber(key, text).toInt())
                    key in DOUBLE_KEYS -> JsonPrimitive(parseNumber(key, text))
                    else -> value
                }
            }
            barcodeTaken(state, businessId, (changes["barcode"] as? JsonPrimitive)?.content, itemId)
            val updated = JsonObject(current + changes)
            val oldStock = current.double("stock") ?: 0.0
            val newStock = updated.double("stock") ?: 0.0
            if (newStock != oldStock) logMovement(state, updated, "SET", newStock - oldStock, "Stock fijado")
            updateById(INVENTORY, itemId) { updated }!!
        }
        call.respondJson(item)
    }

    post("/platform/erp/inventory/adjust") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val body = call.receiveJson()
        val itemId = body.str("itemId") ?: throw HttpError(HttpStatusCode.BadRequest, "Falta itemId")
        val opId = body.str("clientOpId").orEmpty()
        val item = state.write {
            val replayed = opId.isNotEmpty() && find(MOVEMENTS) { it.str("clientOpId") == opId } != null
            if (replayed) requireItem(state, businessId, itemId)
            else adjust(state, businessId, itemId, body.double("quantityDelta") ?: 0.0, body.str("note").orEmpty(), "ADJUSTMENT", opId)
        }
        call.respondJson(item)
    }

    post("/platform/erp/inventory/adjust-batch") {
        val caller = call.requireCaller(state)
        val businessId = call.businessId(state, caller)
        val lines = (call.receiveJson()["items"] as? JsonArray)?.map { it.jsonObject }
            ?: throw HttpError(HttpStatusCode.BadRequest, "Falta items")
        state.write {
            // Every item is checked first, so a batch is applied whole or not at all.
            lines.forEach { requireItem(state, businessId, it.str("itemId")) }
            lines.forEach { adjust(state, businessId, it.str("itemId")!!, it.double("quantityDelta") ?: 0.0, it.str("note").orEmpty(), "COUNT", "") }
        }
        call.respondJson(buildJsonObject { put("updated", lines.size) })
    }

    post("/platform/erp/inventory/bulk-upsert") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = body.str("linkedBusinessId")?.takeIf { it.isNotBlank() }
            ?.also { requireBusiness(state, caller, it) } ?: call.businessId(state, caller)
        val lines = (body["items"] as? JsonArray)?.map { it.jsonObject } ?: throw HttpError(HttpStatusCode.BadRequest, "Falta items")
        var created = 0
        var updated = 0
        state.write {
            lines.forEach { line ->
                val id = line.str("inventoryItemId")?.takeIf { it.isNotBlank() } ?: line.str("id")?.takeIf { it.isNotBlank() }
                val barcode = line.str("barcode").orEmpty()
                val sku = line.str("sku").orEmpty()
                val existing = inBusiness(INVENTORY, businessId).firstOrNull {
                    (id != null && it.str("id") == id) || (barcode.isNotBlank() && it.str("barcode") == barcode) ||
                        (sku.isNotBlank() && it.str("sku") == sku)
                }
                val quantity = line.double("quantity") ?: 0.0
                if (existing == null) {
                    createItem(state, businessId, line, quantity, "Carga masiva")
                    created++
                } else {
                    val fields = ITEM_FIELDS.mapNotNull { key ->
                        line[key]?.takeUnless { (it as? JsonPrimitive)?.content.isNullOrBlank() && it is JsonPrimitive }?.let { key to it }
                    }
                    updateById(INVENTORY, existing.str("id")!!) { JsonObject(it + fields) }
                    if (quantity != 0.0) adjust(state, businessId, existing.str("id")!!, quantity, "Carga masiva", "BULK_SCAN", "")
                    updated++
                }
            }
        }
        call.respondJson(buildJsonObject { put("created", created); put("updated", updated) })
    }

    post("/platform/erp/inventory/generate-barcode") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = call.businessId(state, caller)
        val excluded = (body["excludeBarcodes"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        val barcode = state.read { newBarcode(state, businessId, excluded.toSet(), body.str("excludeItemId")) }
        call.respondJson(buildJsonObject { put("barcode", barcode) })
    }

    post("/platform/erp/inventory/upload-product-image") {
        val caller = call.requireCaller(state)
        val body = call.receiveJson()
        val businessId = body.str("businessId")?.takeIf { it.isNotBlank() }
            ?.also { requireBusiness(state, caller, it) } ?: caller.user.str("businessId").orEmpty()
        val data = body.str("imageData").orEmpty()
        val mime = data.substringAfter("data:", "").substringBefore(";", "").ifBlank { "image/jpeg" }
        val bytes = runCatching { Base64.getDecoder().decode(data.substringAfter(",")) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: throw HttpError(HttpStatusCode.BadRequest, "La imagen no es válida")
        val fileName = newId("img") + "." + mime.substringAfter("/").replace("jpeg", "jpg")
        val url = "/uploads/$fileName"
        state.write {
            insert("productImages", buildJsonObject {
                put("id", fileName); put("mime", mime); put("data", Base64.getEncoder().encodeToString(bytes))
            })
            val itemId = body.str("itemId")
            val barcode = body.str("barcode")
            val sku = body.str("sku")
            update(INVENTORY, {
                it.str("businessId") == businessId && ((itemId != null && it.str("id") == itemId) ||
                    (itemId == null && barcode != null && it.str("barcode") == barcode) ||
                    (itemId == null && barcode == null && sku != null && it.str("sku") == sku))
            }) { it.with("imageUrl" to url) }
            if (barcode != null) update(CATALOG, { it.str("barcode") == barcode }) { it.with("imageUrl" to url) }
        }
        call.respondJson(buildJsonObject {
            put("success", true); put("localImagePath", url); put("fileName", fileName)
            put("imageUrl", url); put("message", "Imagen guardada")
        })
    }

    // Images are read by the image loader without a token.
    get("/uploads/{file}") {
        val image = state.byId("productImages", call.parameters["file"])
            ?: throw HttpError(HttpStatusCode.NotFound, "Imagen no encontrada")
        call.respondBytes(Base64.getDecoder().decode(image.str("data")), ContentType.parse(image.str("mime") ?: "image/jpeg"))
    }

    get("/platform/product-catalog/search") {
        call.requireCaller(state)
        val query = call.request.queryParameters["query"].orEmpty().trim()
        val results = if (query.isEmpty()) emptyList() else state.all(CATALOG).filter {
            normalizeBarcode(it.str("barcode")) == normalizeBarcode(query) || it.str("name").orEmpty().contains(query, ignoreCase = true)
        }
        call.respondJson(buildJsonObject { put("results", JsonArray(results)) })
    }

    post("/platform/product-catalog/save") {
        call.requireCaller(state)
        val entry = saveCatalog(state, call.receiveJson())
        call.respondJson(entry)
    }

    get("/platform/erp/warehouses") {
        call.respondJson(warehouseList(state, call.warehouseBusiness(state)))
    }

    post("/platform/erp/warehouses") {
        val businessId = call.warehouseBusiness(state)
        val body = call.receiveJson()
        val name = body.str("name")?.trim().orEmpty().ifEmpty { throw HttpError(HttpStatusCode.BadRequest, "El nombre es obligatorio") }
        state.insert("warehouses", buildJsonObject {
            put("id", newId("wh")); put("businessId", businessId); put("name", name)
            put("code", body.str("code").orEmpty()); put("address", body.str("address").orEmpty())
            put("isDefault", state.inBusiness("warehouses", businessId).isEmpty()); put("status", "ACTIVE"); put("createdAt", nowIso())
        })
        call.respondJson(warehouseList(state, businessId))
    }

    patch("/platform/erp/warehouses/{id}") {
        val businessId = call.warehouseBusiness(state)
        val body = call.receiveJson()
        state.update("warehouses", { it.str("id") == call.parameters["id"] && it.str("businessId") == businessId }) {
            it.with("name" to (body.str("name") ?: it.str("name")), "code" to (body.str("code") ?: it.str("code")),
                "address" to (body.str("address") ?: it.str("address")))
        } ?: throw HttpError(HttpStatusCode.NotFound, "Bodega no encontrada")
        call.respondJson(warehouseList(state, businessId))
    }

    delete("/platform/erp/warehouses/{id}") {
        val businessId = call.warehouseBusiness(state)
        val removed = state.removeWhere("warehouses") { it.str("id") == call.parameters["id"] && it.str("businessId") == businessId }
        if (removed == 0) throw HttpError(HttpStatusCode.NotFound, "Bodega no encontrada")
        call.respondJson(warehouseList(state, businessId))
    }
}

private fun ApplicationCall.warehouseBusiness(state: StubState): String = businessId(state, requireCaller(state))

private fun warehouseList(state: StubState, businessId: String): JsonObject =
    buildJsonObject { put("items", JsonArray(state.inBusiness("warehouses", businessId).map { it.without("businessId") })) }

private fun parseNumber(key: String, text: String): Double =
    text.trim().replace(',', '.').toDoubleOrNull() ?: throw HttpError(HttpStatusCode.BadRequest, "Valor numérico inválido para $key")

private fun requireItem(state: StubState, businessId: String, itemId: String?): JsonObject =
    state.find(INVENTORY) { it.str("id") == itemId && it.str("businessId") == businessId }
        ?: throw HttpError(HttpStatusCode.NotFound, "Producto no encontrado: $itemId")

private fun barcodeTaken(state: StubState, businessId: String, barcode: String?, exceptId: String?) {
    if (barcode.isNullOrBlank()) return
    if (state.inBusiness(INVENTORY, businessId).any { it.str("barcode") == barcode && it.str("id") != exceptId }) {
        throw HttpError(HttpStatusCode.Conflict, "El código de barras $barcode ya está en uso")
    }
}

/** A new item of [businessId] from [body]; a blank barcode gets a generated one; a barcode joins the catalog. */
private fun createItem(state: StubState, businessId: String, body: JsonObject, stock: Double, note: String): JsonObject = state.write {
    val name = body.str("name")?.trim().orEmpty().ifEmpty { throw HttpError(HttpStatusCode.BadRequest, "El nombre es obligatorio") }
    barcodeTaken(state, businessId, body.str("barcode"), null)
    val barcode = body.str("barcode")?.takeIf { it.isNotBlank() } ?: newBarcode(state, businessId, emptySet(), null)
    val fields = ITEM_FIELDS.mapNotNull { key -> body[key]?.let { key to it } }.toMap()
    val item = JsonObject(fields).with(
        "id" to newId("inv"), "businessId" to businessId, "name" to name, "barcode" to barcode, "stock" to stock,
        "status" to "ACTIVE", "clientOpId" to body.str("clientOpId").orEmpty(), "createdAt" to nowIso(),
    )
    insert(INVENTORY, item)
    if (stock != 0.0) logMovement(state, item, "INITIAL", stock, note)
    if (find(CATALOG) { it.str("barcode") == barcode } == null) {
        saveCatalog(state, JsonObject(mapOf("barcode" to jsonOf(barcode), "source" to jsonOf("inventory")) +
            listOf("name", "brand", "category", "imageUrl").mapNotNull { k -> body[k]?.let { k to it } }))
    }
    item
}

/** [stock] plus [delta], kept to the three decimals a weighed quantity shows, as a server keeping decimal quantities does. */
internal fun stockPlus(stock: Double?, delta: Double): Double = threeDecimals((stock ?: 0.0) + delta)

private fun threeDecimals(value: Double): Double = Math.round(value * 1000) / 1000.0

/** Adds [delta] to the item's stock and logs the movement; the updated item. */
private fun adjust(state: StubState, businessId: String, itemId: String, delta: Double, note: String, type: String, opId: String): JsonObject =
    state.write {
        val item = requireItem(state, businessId, itemId)
        val updated = updateById(INVENTORY, itemId) { it.with("stock" to stockPlus(item.double("stock"), delta)) }!!
        logMovement(state, updated, type, delta, note, opId)
        updated
    }

internal fun logMovement(state: StubState, item: JsonObject, type: String, delta: Double, note: String, opId: String = "") {
    val quantity = threeDecimals(delta)
    val cost = item.long("costCents") ?: 0L
    state.insert(MOVEMENTS, buildJsonObject {
        put("id", newId("mov")); put("businessId", item.str("businessId")); put("itemId", item.str("id"))
        put("itemName", item.str("name")); put("type", type); put("quantity", quantity)
        put("unitCostCents", cost); put("costCents", Math.round(cost * quantity))
        put("resultingStock", item.double("stock") ?: 0.0); put("note", note); put("clientOpId", opId); put("createdAt", nowIso())
    })
}

/** An EAN-13 in the in-store range (prefix 200) used by no other item of the business and not excluded. */
private fun newBarcode(state: StubState, businessId: String, excluded: Set<String>, excludeItemId: String?): String {
    val used = state.inBusiness(INVENTORY, businessId).filter { it.str("id") != excludeItemId }.mapNotNull { it.str("barcode") }.toSet() + excluded
    var n = state.inBusiness(INVENTORY, businessId).size.toLong() + 1
    while (true) {
        val body = "200" + n.toString().padStart(9, '0')
        val code = body + ean13Check(body)
        if (code !in used) return code
        n++
    }
}

fun ean13Check(first12: String): Int {
    val sum = first12.mapIndexed { i, c -> (c - '0') * if (i % 2 == 0) 1 else 3 }.sum()
    return (10 - sum % 10) % 10
}

private fun normalizeBarcode(code: String?): String = code.orEmpty().trim().trimStart('0')

/** Saves (by barcode) a catalog entry and answers it in the shape of an inventory item. */
private fun saveCatalog(state: StubState, body: JsonObject): JsonObject {
    val barcode = body.str("barcode")?.trim().orEmpty().ifEmpty { throw HttpError(HttpStatusCode.BadRequest, "Falta el código de barras") }
    val fields = listOf("name", "brand", "category", "description", "imageUrl", "source")
        .mapNotNull { k -> body.str(k)?.takeIf { it.isNotBlank() }?.let { k to it } }.toTypedArray()
    return state.write {
        update(CATALOG, { it.str("barcode") == barcode }) { it.with(*fields) }
            ?: insert(CATALOG, buildJsonObject {
                put("id", newId("cat")); put("barcode", barcode); put("normalizedBarcode", normalizeBarcode(barcode))
            }.with(*fields))
    }
}
