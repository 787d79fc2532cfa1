/*
 * Keeps the app working when the backend cannot be reached. isOfflineFailure walks a throwable's
 * cause chain and decides from class names and message text whether a failure is a network one.
 * cachedRead and offlineFallbackOrEnqueue use that decision to serve the last cached raw JSON, or
 * to queue the write, instead of failing. Each enqueue function wraps its arguments in a payload
 * type, encodes it with offlineJson into an OutboxEntry tagged with a type string, and hands it to
 * OutboxStore.enqueue before calling ConnectivityMonitor.markOffline. Helpers convert between
 * loose maps and JSON, store POS carts and image text, and OfflineStatusBar draws a banner while
 * ConnectivityMonitor.offlineMode is set.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File
import java.security.MessageDigest

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Soporte offline-first.
 *
 *  - Lecturas: se cachean tras una lectura online y se sirven del caché si falla la red.
 *  - Escrituras (ventas POS, jornada, inventario, imágenes, mutaciones genéricas): si no hay
 *    red, se encolan en el outbox para sincronizarlas después.
 */

internal val offlineJson = Json {
    // Unknown keys are ignored, so decoding a stored payload or a server response with fields the
    // Kotlin classes lack does not throw.
    ignoreUnknownKeys = true
    // Default-valued properties are still written, so every queued payload carries all of its
    // fields even when the caller left them at their defaults.
    encodeDefaults = true
    // Lenient parsing accepts relaxed JSON, such as unquoted strings, that strict mode would
    // reject.
    isLenient = true
}

/** Detecta un fallo de red / sin conexión al backend. */
/**
 * True when the failure, or any cause below it, is the API's rejected-session error
 * ("[E401-AUTH]" from extractErrorMessage).
 */
fun isAuthError(t: Throwable?): Boolean =
    generateSequence(t) { it.cause }.any { it.message.orEmpty().contains("[E401-AUTH]") }

/**
 * Checks t and then each cause in turn, and returns true at the first link whose simple class name
 * or message matches a pattern. For example, a message "Error HTTP 503" counts as offline, but
 * "Error HTTP 500" does not unless another check matches. A null input, or a chain with no match,
 * returns false.
 */
fun isOfflineFailure(t: Throwable?): Boolean {
    var cur: Throwable? = t
    while (cur != null) {
        // simpleName is null for anonymous classes, and the empty string then matches none of the
        // name checks.
        val name = cur::class.simpleName ?: ""
        val msg = cur.message ?: ""
        if (name.contains("Timeout") ||
            name.contains("Connect") ||
            name.contains("UnknownHost") ||
            name.contains("Socket") ||
            name.contains("IOException") ||
            name.contains("ServerMisbehaviour") ||
            name.contains("UnresolvedAddress") ||
            name.contains("SSL") ||
            name.contains("PKIX") ||
            name.contains("ClosedChannel") ||
            name.contains("Unresolved") ||
            msg.contains("timed out", ignoreCase = true) ||
            msg.contains("timeout", ignoreCase = true) ||
            msg.contains("connection", ignoreCase = true) ||
            msg.contains("conexión", ignoreCase = true) ||
            msg.contains("unable to resolve", ignoreCase = true) ||
            msg.contains("failed to connect", ignoreCase = true) ||
            msg.contains("Software caused connection abort", ignoreCase = true) ||
            msg.contains("Network is unreachable", ignoreCase = true) ||
            msg.contains("Network is down", ignoreCase = true) ||
            msg.contains("No route to host", ignoreCase = true) ||
            msg.contains("Connection reset", ignoreCase = true) ||
            msg.contains("handshake", ignoreCase = true) ||
            msg.contains("ECONNREFUSED") ||
            msg.contains("ENETUNREACH") ||
            msg.contains("EHOSTUNREACH") ||
            msg.contains("EAI_AGAIN") ||
            msg.contains("[E-RED]") ||
            msg.contains("Error de red") ||
            msg.contains("Error HTTP 502") ||
            msg.contains("Error HTTP 503") ||
            msg.contains("Error HTTP 504") ||
            msg.contains("Error HTTP 408")
        ) return true
        cur = cur.cause
    }
    return false
}

// ── Prefill POS ───────────────────────────────────────
fun saveWalkInCart(key: String, cart: WalkInCartPayload) {
    // runCatching swallows encoding and storage failures, so saving a cart never throws. The cart
    // is stored as JSON text under key through SessionManager.saveMapViewState.
    runCatching { SessionManager.saveMapViewState(key, offlineJson.encodeToString(WalkInCartPayload.serializer(), cart)) }
}

/**
 * A blank stored value gives null, and so does a value that fails to decode, so callers only need
 * to handle null.
 */
fun loadWalkInCart(key: String): WalkInCartPayload? = runCatching {
    SessionManager.getMapViewState(key).takeIf { it.isNotBlank() }?.let {
        offlineJson.decodeFromString(WalkInCartPayload.serializer(), it)
    }
}.getOrNull()

/**
 * Returns an empty list when the text does not parse or its top level is not an array. Elements
 * that are not objects are skipped, so [{"a":1}, 5] gives one map {a=1L}.
 */
fun jsonToAnyList(json: String): List<Map<String, Any>> {
    val arr = runCatching { offlineJson.parseToJsonElement(json) }.getOrNull() as? JsonArray ?: return emptyList()
    return arr.mapNotNull { el ->
        val obj = el as? JsonObject ?: return@mapNotNull null
        obj.mapValues { jsonElementToAny(it.value) }
    }
}

/**
 * JSON null becomes an empty string because the result type is non-null Any. Unquoted primitives
 * are tried as Boolean, then Long, then Double, then raw text: 3 becomes 3L, 3.5 becomes 3.5, and
 * a quoted "3" stays the String "3".
 */
private fun jsonElementToAny(e: JsonElement): Any = when (e) {
    is JsonNull -> ""
    is JsonPrimitive ->
        if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull ?: e.content
    is JsonArray -> e.map { jsonElementToAny(it) }
    is JsonObject -> e.mapValues { jsonElementToAny(it.value) }
    else -> ""
}

// ── Outbox: ventas POS ────────────────────────────────
/** Encola una venta cloud para sincronizar después. */
fun enqueueOfflineSale(
    businessId: String,
    documentType: String,
    boletaType: String,
    customerName: String,
    customerRut: String,
    paymentMethod: String,
    salespersonName: String,
    taxRate: Double,
    lines: List<Map<String, Any?>>,
    clientSaleId: String,
    emitIntent: Boolean,
    emitAmbiente: String,
    emitItems: List<EmitSaleItemPayload>,
    label: String,
): OutboxEntry {
    // Each line map is converted through anyToJsonElement, and the whole array is kept as JSON
    // text in linesJson rather than as a structured field.
    val linesArr = JsonArray(lines.map { anyToJsonElement(it) })
    val payload = OfflineSalePayload(
        businessId = businessId,
        documentType = documentType,
        boletaType = boletaType,
        customerName = customerName,
        customerRut = customerRut,
        paymentMethod = paymentMethod,
        salespersonName = salespersonName,
        taxRate = taxRate,
        linesJson = linesArr.toString(),
        clientSaleId = clientSaleId,
        emitItems = emitItems,
    )
    // emitIntent and emitAmbiente go on the outbox entry itself, while emitItems travel inside the
    // encoded sale payload.
    val entry = OutboxEntry(
        id = OutboxStore.newId(),
        type = "sale",
        businessId = businessId,
        label = label,
        payload = offlineJson.encodeToString(OfflineSalePayload.serializer(), payload),
        createdAt = System.currentTimeMillis(),
        emitIntent = emitIntent,
        emitAmbiente = emitAmbiente,
    )
    // The entry is enqueued before the offline mark, and it is returned so the caller has its id
    // and label.
    OutboxStore.enqueue(entry)
    ConnectivityMonitor.markOffline()
    return entry
}

/**
 * Does the reverse of jsonElementToAny for writes. Int, Long and Double keep their type, while
 * Float and any other Number are widened to Double. Map entries whose key is not a String are
 * dropped, and any other value is written as its toString() text.
 */
private fun anyToJsonElement(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Int -> JsonPrimitive(v)
    is Long -> JsonPrimitive(v)
    is Double -> JsonPrimitive(v)
    is Float -> JsonPrimitive(v.toDouble())
    is Number -> JsonPrimitive(v.toDouble())
    is List<*> -> JsonArray(v.map { anyToJsonElement(it) })
    is Map<*, *> -> JsonObject(v.entries.filter { it.key is String }.associate { it.key as String to anyToJsonElement(it.value) })
    else -> JsonPrimitive(v.toString())
}

// ── Outbox: jornada ───────────────────────────────────
fun enqueueWorkdayOpen(businessId: String, linkedSiteId: String?, openingCashCents: Long) {
    // Sets only businessId, linkedSiteId and openingCashCents on the payload. Its other fields
    // keep their declared defaults, which encodeDefaults still writes out.
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "workday_open",
            businessId = businessId,
            label = "Apertura de jornada (offline)",
            payload = offlineJson.encodeToString(
                OfflineWorkdayPayload.serializer(),
                OfflineWorkdayPayload(businessId = businessId, linkedSiteId = linkedSiteId, openingCashCents = openingCashCents),
            ),
            createdAt = System.currentTimeMillis(),
        )
    )
    ConnectivityMonitor.markOffline()
}

/**
 * The close payload instead sets sessionId, closingCashCents and note. linkedSiteId and the
 * opening amount are left at their defaults.
 */
fun enqueueWorkdayClose(businessId: String, sessionId: String, closingCashCents: Long, note: String) {
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "workday_close",
            businessId = businessId,
            label = "Cierre de jornada (offline)",
            payload = offlineJson.encodeToString(
                OfflineWorkdayPayload.serializer(),
                OfflineWorkdayPayload(businessId = businessId, sessionId = sessionId, closingCashCents = closingCashCents, note = note),
            ),
            createdAt = System.currentTimeMillis(),
        )
    )
    ConnectivityMonitor.markOffline()
}

// ── Outbox: inventario & ajustes ──────────────────────
fun enqueueInventoryEdit(businessId: String, itemId: String, updates: Map<String, String>, label: String) {
    // updates maps field names to string values and is stored as given, so any typing of those
    // values happens wherever the queued payload is replayed.
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "inventory_edit",
            businessId = businessId,
            label = label,
            payload = offlineJson.encodeToString(
                OfflineInventoryEditPayload.serializer(),
                OfflineInventoryEditPayload(businessId = businessId, itemId = itemId, updates = updates),
            ),
            createdAt = System.currentTimeMillis(),
        )
    )
    ConnectivityMonitor.markOffline()
}

fun enqueueStockAdjust(businessId: String, itemId: String, quantityDelta: Double, note: String) {
    // The outbox entry id is reused as the payload's clientOpId, so the entry and its payload
    // carry the same identifier.
    val clientOpId = OutboxStore.newId()
    OutboxStore.enqueue(
        OutboxEntry(
            id = clientOpId,
            type = "stock_adjust",
            businessId = businessId,
            label = "Ajuste de stock (offline)",
            payload = offlineJson.encodeToString(
                OfflineStockAdjustPayload.serializer(),
                OfflineStockAdjustPayload(
                    businessId = businessId,
                    itemId = itemId,
                    quantityDelta = quantityDelta,
                    note = note,
                    clientOpId = clientOpId,
                ),
            ),
            createdAt = System.currentTimeMillis(),
        )
    )
    ConnectivityMonitor.markOffline()
}

/** Guarda un data-URI de imagen en disco y devuelve la ruta ("" si no se pudo guardar). */
fun saveOfflineImage(dataUri: String): String = runCatching {
    // Returns "" without writing anything when appDataDir is blank or the text is not a
    // data:image/ URI. Any I/O failure below also yields "" through getOrElse.
    val base = SessionManager.appDataDir()
    if (base.isBlank() || !dataUri.startsWith("data:image/")) return@runCatching ""
    val dir = File(base, "offline-images")
    if (!dir.exists()) dir.mkdirs()
    // The name joins the current milliseconds with a random number from 0 to 9998. The file holds
    // the full data-URI text, not decoded image bytes.
    val f = File(dir, "img-${System.currentTimeMillis()}-${(Math.random() * 9999).toInt()}.datauri")
    f.writeText(dataUri)
    f.absolutePath
}.getOrElse { "" }

fun enqueueImageUpload(businessId: String, imageFile: String, itemId: String = "", barcode: String = "", sku: String = "", name: String = "", brand: String = "", category: String = "") {
    // Only the imageFile string is placed in the payload, not the image content. The optional item
    // identifiers default to empty strings.
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "image_upload",
            businessId = businessId,
            label = "Imagen de producto (offline)",
            payload = offlineJson.encodeToString(
                OfflineImagePayload.serializer(),
                OfflineImagePayload(businessId = businessId, imageFile = imageFile, itemId = itemId, barcode = barcode, sku = sku, name = name, brand = brand, category = category),
            ),
            createdAt = System.currentTimeMillis(),
        )
    )
    ConnectivityMonitor.markOffline()
}

fun enqueueInventoryCreate(payload: OfflineCreateItemPayload) {
    // A blank clientOpId is filled from newClientOpId, so every queued create carries an operation
    // id, while a caller-supplied id is kept.
    val withOp = if (payload.clientOpId.isBlank()) {
        payload.copy(clientOpId = newClientOpId())
    } else {
        payload
    }
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "inventory_create",
            businessId = withOp.businessId,
            label = "Alta de ${withOp.name} (offline)",
            payload = offlineJson.encodeToString(OfflineCreateItemPayload.serializer(), withOp),
            createdAt = System.currentTimeMillis(),
        )
    )
    ConnectivityMonitor.markOffline()
}

/**
 * An encoding failure gives "[]", so callers always receive JSON array text.
 */
fun encodePackagesForOffline(packages: List<PackagePresentation>): String =
    runCatching {
        offlineJson.encodeToString(
            ListSerializer(PackagePresentation.serializer()),
            packages,
        )
    }.getOrDefault("[]")

/**
 * Produces text of the form op-<current millis>-<0..999998>, for example op-<millis>-4821.
 */
fun newClientOpId(): String = "op-${System.currentTimeMillis()}-${(Math.random() * 999999).toInt()}"

// ── Outbox: cualquier escritura genérica ──────────────
/** Encola una escritura genérica a la API para reenviarla cuando vuelva la conexión. */
fun enqueueApiMutation(method: String, path: String, bodyJson: String, businessId: String, label: String) {
    // The body is kept as raw JSON text together with method and path. The ApiMutationPayload
    // arguments are positional, in the order method, path, bodyJson, businessId.
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "api_mutation",
            businessId = businessId,
            label = label,
            payload = offlineJson.encodeToString(
                ApiMutationPayload.serializer(),
                ApiMutationPayload(method, path, bodyJson, businessId),
            ),
            createdAt = System.currentTimeMillis(),
        )
    )
    ConnectivityMonitor.markOffline()
}

/**
 * Intenta ejecutar una mutación online; si falla por red, la encola y devuelve el resultado de [fallback].
 * Si falla por un motivo NO de red (HTTP/lógica), relanza la excepción.
 */
suspend fun <T> offlineFallbackOrEnqueue(
    method: String,
    path: String,
    bodyJson: String,
    businessId: String,
    label: String,
    fallback: () -> T,
    block: suspend () -> T,
): T = try {
    block()
} catch (e: Throwable) {
    // Only failures accepted by isOfflineFailure are queued. The caller then gets fallback's value
    // instead of a server result, and every other error is rethrown unchanged.
    if (isOfflineFailure(e)) {
        enqueueApiMutation(method, path, bodyJson, businessId, label)
        fallback()
    } else {
        throw e
    }
}

/** SHA-256 en hex minúsculas del texto recortado. */
fun sha256Hex(input: String): String {
    // The input is trimmed first, so "abc " and "abc" hash alike. Each byte is masked to 0..255
    // and printed as two hex digits, which gives 64 characters.
    val digest = MessageDigest.getInstance("SHA-256")
    val bytes = digest.digest(input.trim().toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}

// ── Caché offline de lecturas ──
/**
 * Patrón cache-then-network: si la llamada online funciona se guarda el JSON crudo y se
 * decodifica; si el backend no responde, se decodifica el último JSON guardado.
 * Si no hay caché (primera carga offline) se relanza la excepción.
 */
suspend fun <T> cachedRead(cacheKey: String, decode: (String) -> T, fetch: suspend () -> String): T {
    return try {
        val raw = fetch()
        // The raw response is cached only after it decodes, so a response that fails to decode
        // leaves the cache as it was. Its decode error is rethrown unless it looks like a network failure.
        val result = decode(raw)
        // The save happens only after decode succeeds. If the save itself throws, the already
        // decoded result is lost, and the catch below handles that error like any other.
        ReadCache.save(cacheKey, raw)
        result
    } catch (e: Throwable) {
        // Errors that do not look like network failures propagate. For network failures, the
        // cached raw text under cacheKey is decoded instead.
        if (!isOfflineFailure(e)) throw e
        val cached = ReadCache.load(cacheKey) ?: throw e
        // A missing cache entry, or a cached value that no longer decodes, rethrows the original
        // error e rather than the decode error.
        runCatching { decode(cached) }.getOrElse { throw e }
    }
}

// ── Banner de estado offline (UI) ─────────────────────
@Composable
fun OfflineStatusBar() {
    // Composes nothing at all unless offline mode is on, so the banner takes no space when the
    // connection is fine.
    if (!ConnectivityMonitor.offlineMode) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFE65100))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            "Problemas con el servidor de sistema — funcionando en modo OFFLINE. Notificar esta caida al equipo de soporte.",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The pending-operation suffix appears only when the count is above zero. For example, a
        // count of 3 appends " · 3 operacion(es) pendiente(s) de sincronizar".
        Text(
            "Ultima actualizacion de datos: " + ConnectivityMonitor.lastSyncLabel() +
                if (OutboxStore.pendingCount() > 0) " · ${OutboxStore.pendingCount()} operacion(es) pendiente(s) de sincronizar" else "",
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 10.sp,
        )
    }
}
