package cl.teldarix.erp.velnevex

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ═══════════════════════════════════════════════════════════════════════════
//   WORKER (modelo "outbox relay") — drena la cola en ORDEN FIFO y se detiene
//   al primer fallo.
// ═══════════════════════════════════════════════════════════════════════════
object OutboxWorker {
    /**
     * With SupervisorJob, one failed drain does not cancel the scope, so later flushes can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var running = false

    fun flush(
        apiBaseUrl: String,
        accessToken: String,
        onSaleSynced: ((String) -> Unit)? = null,
    ) {
        // A flush requested while a drain is running is ignored, not queued. The caller has to
        // call again to pick up entries added meanwhile.
        if (running) return
        running = true
        scope.launch {
            try {
                for (entry in OutboxStore.all()) {
                    // Cabeza envenenada: un mensaje mal formado o que el servidor
                    // rechaza por siempre BLOQUEARÍA toda la cola a jamás.
                    // Tras 10 intentos se DESCARTA de forma explícita (se registra
                    // en DroppedOpsLog) para destrabar la cola sin pérdida silenciosa.
                    if (entry.attempts >= 10) {
                        // Entries are dropped here before replay. Attempts grow only through
                        // bumpAttempt on non-offline failures.
                        OutboxStore.remove(entry.id)
                        DroppedOpsLog.record(entry, "descartada tras 10 intentos")
                        continue
                    }
                    var failure: Throwable? = null
                    val ok: Boolean = try {
                        replayOne(apiBaseUrl, accessToken, entry, onSaleSynced)
                    } catch (e: Throwable) {
                        failure = e
                        false
                    }
                    if (ok) {
                        OutboxStore.remove(entry.id) // dequeue SOLO tras éxito confirmado
                    } else {
                        // Si fue por RED no contamos el intento (es el mundo, no
                        // el mensaje).
                        val offline = failure?.let { isOfflineFailure(it) } ?: ConnectivityMonitor.offlineMode
                        if (!offline) OutboxStore.bumpAttempt(entry.id) // fallo del mensaje/servidor (capado)
                        // Stopping at the first failure keeps later entries waiting behind this
                        // one, so the queue is replayed in order on the next flush.
                        break
                    }
                }
                // LocalPendingOrders is read by the "api_mutation" replay to inject the order
                // status, so it is cleared only once nothing is left in the queue. Any break above
                // leaves the count above zero and keeps the buffers.
                if (OutboxStore.pendingCount() == 0) {
                    // Cola vacía = el servidor aceptó todo: anclamos el Último Sync
                    // y liberamos los buffers locales.
                    ConnectivityMonitor.markSynced()
                    LocalPendingOrders.clear()
                    LocalAttendanceState.clear()
                }
            } finally {
                // This is reset in finally so that a thrown error cannot leave the worker refusing
                // every later flush.
                running = false
            }
        }
    }

    /**
     * Reproduce una operación y devuelve true al terminar. Las excepciones no
     * capturadas aquí se propagan al worker, que decide si cuenta el intento.
     */
    private suspend fun replayOne(
        apiBaseUrl: String,
        accessToken: String,
        entry: OutboxEntry,
        onSaleSynced: ((String) -> Unit)?,
    ): Boolean {
        when (entry.type) {
            // ── SALE ────────────────────────────────────────────────────────
            // EN ORDEN: 1) la venta (root) → 2) el intento de emisión (satélite).
            // La emisión es best-effort tras la venta confirmada; el callback
            // se invoca siempre que la venta se haya confirmado.
            "sale" -> {
                val p = offlineJson.decodeFromString(OfflineSalePayload.serializer(), entry.payload)
                val lines = jsonToAnyList(p.linesJson)
                // La venta (root) DEBE confirmar: su excepción se propaga → el
                // worker para y la reintenta en orden.
                val sale = ErpApi.createSale(
                    baseUrl = apiBaseUrl, accessToken = accessToken,
                    businessId = p.businessId, documentType = p.documentType,
                    customerName = p.customerName, customerRut = p.customerRut,
                    paymentMethod = p.paymentMethod, salespersonName = p.salespersonName,
                    taxRate = p.taxRate, lines = lines,
                    clientSaleId = p.clientSaleId,
                )
                // The server id is read from "id", then "_id", and otherwise becomes "". A blank
                // id skips emission, but the callback still receives it.
                val saleId = sale["id"]?.toString() ?: sale["_id"]?.toString().orEmpty()
                // Emisión SATÉLITE best-effort: sus fallos NO disputan el éxito
                // de la venta ya confirmada ni bloquean el resto del drenado.
                if (entry.emitIntent && saleId.isNotBlank()) {
                    try {
                        // A blank ambiente on the entry falls back to the current
                        // EmissionSettings.mode at replay time.
                        ErpApi.emitSaleDocument(
                            baseUrl = apiBaseUrl, accessToken = accessToken,
                            businessId = p.businessId,
                            request = EmitSaleRequest(
                                saleId = saleId, documentType = p.documentType,
                                boletaType = p.boletaType,
                                ambiente = entry.emitAmbiente.ifBlank { EmissionSettings.mode },
                                customerName = p.customerName,
                                customerRut = p.customerRut,
                                paymentMethod = p.paymentMethod,
                                items = p.emitItems,
                            ),
                        )
                    } catch (e: Throwable) {
                        // Queda pendiente de emisión (sin folio).
                    }
                }
                // This runs whether emission succeeded, failed or was skipped.
                onSaleSynced?.invoke(saleId)
                return true
            }

            // ── INVENTORY_EDIT (ya EDITADO optimísticamente al encolar) ─────
            "inventory_edit" -> {
                val p = offlineJson.decodeFromString(OfflineInventoryEditPayload.serializer(), entry.payload)
                ErpApi.updateInventoryItem(
                    baseUrl = apiBaseUrl, accessToken = accessToken,
                    businessId = p.businessId, itemId = p.itemId, updates = p.updates,
                )
                return true
            }

            // ── API_MUTATION ────────────────────────────────────────────────
            "api_mutation" -> {
                val p = offlineJson.decodeFromString(ApiMutationPayload.serializer(), entry.payload)
                // Pedidos (tienda): si existe el pedido local con el mismo
                // clientOrderId, se inyecta su `status` en el cuerpo.
                val body = if (p.method == "POST" && p.path.endsWith("/orders") && p.bodyJson.isNotBlank()) {
                    try {
                        // A missing clientOrderId or no matching local order leaves the body
                        // unchanged. Any parse error also sends the stored body as is.
                        val local = (offlineJson.parseToJsonElement(p.bodyJson) as? JsonObject)
                            ?.let { obj ->
                                val clientOrderId = (obj["clientOrderId"] as? JsonPrimitive)?.content
                                clientOrderId?.let { cid ->
                                    LocalPendingOrders.all().firstOrNull { it.id == cid }
                                }
                            }
                        if (local != null) {
                            // Map plus replaces an existing key. For example,
                            // {"clientOrderId":"a","status":"x"} with a local status "y" is sent
                            // with "status":"y".
                            JsonObject(
                                (offlineJson.parseToJsonElement(p.bodyJson) as JsonObject) +
                                    ("status" to JsonPrimitive(local.status)),
                            ).toString()
                        } else p.bodyJson
                    } catch (e: Throwable) { p.bodyJson }
                } else p.bodyJson
                ErpApi.apiMutation(apiBaseUrl, accessToken, p.businessId, p.method, p.path, body)
                return true
            }

            // ── STOCK_ADJUST ────────────────────────────────────────────────
            "stock_adjust" -> {
                val p = offlineJson.decodeFromString(OfflineStockAdjustPayload.serializer(), entry.payload)
                ErpApi.adjustInventory(
                    baseUrl = apiBaseUrl, accessToken = accessToken,
                    businessId = p.businessId, itemId = p.itemId,
                    quantityDelta = p.quantityDelta, note = p.note,
                    clientOpId = p.clientOpId,
                )
                return true
            }

            // ── WORKDAY_OPEN ────────────────────────────────────────────────
            "workday_open" -> {
                val p = offlineJson.decodeFromString(OfflineWorkdayPayload.serializer(), entry.payload)
                // Errors propagate to the worker, so this entry stays queued and is retried in order.
                ErpApi.openWorkday(
                    baseUrl = apiBaseUrl, accessToken = accessToken,
                    linkedSiteId = p.linkedSiteId, openingCashCents = p.openingCashCents,
                    businessId = p.businessId.ifBlank { null },
                )
                return true
            }

            // ── WORKDAY_CLOSE ───────────────────────────────────────────────
            "workday_close" -> {
                val p = offlineJson.decodeFromString(OfflineWorkdayPayload.serializer(), entry.payload)
                // As with opening, any error propagates and the entry stays in the queue.
                ErpApi.closeWorkday(
                    baseUrl = apiBaseUrl, accessToken = accessToken,
                    sessionId = p.sessionId, closingCashCents = p.closingCashCents,
                    note = p.note, businessId = p.businessId.ifBlank { null },
                )
                return true
            }

            // ── IMAGE_UPLOAD (best-effort) ──────────────────────────────────
            "image_upload" -> {
                val p = offlineJson.decodeFromString(OfflineImagePayload.serializer(), entry.payload)
                // The file holds base64 text, not raw bytes. An unreadable or blank file returns
                // true below, which removes the entry with no upload.
                val bytes = try { File(p.imageFile).readText() } catch (e: Throwable) { null }
                if (bytes != null && bytes.isNotBlank()) {
                    // An upload exception propagates to the worker as a failure. The file is kept
                    // and the entry stays for a retry.
                    ErpApi.uploadProductImage(
                        baseUrl = apiBaseUrl, accessToken = accessToken, imageData = bytes,
                        itemId = p.itemId.ifBlank { null }, barcode = p.barcode.ifBlank { null },
                        sku = p.sku.ifBlank { null }, businessId = p.businessId.ifBlank { null },
                        name = p.name.ifBlank { null }, brand = p.brand.ifBlank { null },
                        category = p.category.ifBlank { null },
                    )
                    // The file is deleted only after the upload returned.
                    try { File(p.imageFile).delete() } catch (e: Throwable) {}
                }
                return true
            }

            // ── INVENTORY_CREATE ────────────────────────────────────────────
            // Si las presentaciones guardadas no se pueden leer, se crea el
            // producto sin ellas.
            "inventory_create" -> {
                val p = offlineJson.decodeFromString(OfflineCreateItemPayload.serializer(), entry.payload)
                // A blank packagesJson is read as "[]", giving an empty list.
                val packages: List<PackagePresentation> = try {
                    offlineJson.decodeFromString(
                        ListSerializer(PackagePresentation.serializer()),
                        p.packagesJson.ifBlank { "[]" },
                    )
                } catch (e: Throwable) { emptyList() }
                // A failed create propagates before the photo step, so the image file stays for
                // the retry.
                ErpApi.createInventoryItem(
                    baseUrl = apiBaseUrl, accessToken = accessToken,
                    businessId = p.businessId,
                    name = p.name, barcode = p.barcode, sku = p.sku,
                    category = p.category, subcategory = p.subcategory, brand = p.brand,
                    description = p.description,
                    priceCents = p.priceCents, costCents = p.costCents,
                    wholesalePriceCents = p.wholesalePriceCents,
                    wholesaleMinQty = p.wholesaleMinQty,
                    stock = p.stock, minimumStock = p.minimumStock, unit = p.unit,
                    inventoryKind = p.inventoryKind, contentUnit = p.contentUnit,
                    contentPerUnit = p.contentPerUnit, unitsPerPack = p.unitsPerPack,
                    packsPerCase = p.packsPerCase, allowsLooseFraction = p.allowsLooseFraction,
                    isWeighted = p.isWeighted, weightUnit = p.weightUnit,
                    packages = packages,
                    linkedInventoryItemId = p.linkedInventoryItemId,
                    linkedItemQuantity = p.linkedItemQuantity,
                    clientOpId = p.clientOpId,
                )
                // Foto del producto NUEVO (best-effort), sincronizada DESPUÉS de
                // la creación. Sin ID del servidor → vinculación por
                // barcode/sku/negocio/nombre. Un fallo de foto NO afecta al
                // producto ya confirmado; el archivo se borra solo si la foto
                // subió.
                if (p.imageFile.isNotBlank()) {
                    try {
                        val b64 = File(p.imageFile).readText()
                        if (b64.isNotBlank()) {
                            ErpApi.uploadProductImage(
                                baseUrl = apiBaseUrl, accessToken = accessToken,
                                imageData = b64,
                                barcode = p.barcode.ifBlank { null },
                                sku = p.sku.ifBlank { null },
                                businessId = p.businessId.ifBlank { null },
                                name = p.name,
                                brand = p.brand.ifBlank { null },
                                category = p.category.ifBlank { null },
                            )
                            // The file is removed only when the upload did not throw. A failed
                            // photo keeps the file, but the entry is still dequeued.
                            File(p.imageFile).delete()
                        }
                    } catch (e: Throwable) {
                        // Foto fallida: el producto sigue en el servidor
                        // (ya confirmado arriba).
                    }
                }
                return true
            }
        }
        // An unrecognised type reaches this line, so the worker dequeues it like a success.
        return true
    }
}
