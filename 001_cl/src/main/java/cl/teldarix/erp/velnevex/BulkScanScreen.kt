/*
 * Runs bulk inventory entry: codes are typed or scanned, each code is looked up and either becomes
 * a new editable card or adds units to a card already in the list. The lookup tries, in order, the
 * current list, the loaded inventory, the server catalog and OpenFoodFacts, and falls back to a
 * blank "not found" card. Each Enter or Buscar press increments a counter; the counter keys a
 * LaunchedEffect that starts a lookup. The list and the half-typed code are kept as a per-business
 * draft in SessionManager. Saving sends every card to bulkUpsertInventory at once, then keeps only
 * what changed while the request was in flight.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private typealias BulkSlots = BulkScanScreenSlots

/** Estado de un código que no está en el inventario ni en el catálogo: se crea como producto nuevo. */
internal const val BULK_STATUS_NOT_FOUND = "not_found"

/** Guarda el borrador del escaneo masivo (lista y código a medio escribir) del negocio. */
internal fun persistBulkScanDraft(businessId: String, items: List<BulkScanItem>, barcodeInput: String) =
    SessionManager.saveBulkScanDraft(businessId, apiJson.encodeToString(BulkScanDraft.serializer(), BulkScanDraft(items, barcodeInput)))

/** El borrador guardado del negocio; uno vacío si no hay o no se puede leer. */
internal fun loadBulkScanDraft(businessId: String): BulkScanDraft =
    runCatching { apiJson.decodeFromString(BulkScanDraft.serializer(), SessionManager.getBulkScanDraft(businessId)) }
        .getOrDefault(BulkScanDraft())

/** URL con la que se muestra la imagen: absoluta o `data:` tal cual; relativa, bajo el servidor; si no, la ruta local. */
internal fun resolveProductImageUrl(item: InventoryItemSummary, apiBaseUrl: String): String {
    // Trimmed first, so padded values still match the prefixes. A blank URL falls back to the
    // local path, which may itself be blank; in that case the card shows the add-photo icon.
    val url = item.imageUrl.trim()
    return when {
        url.isBlank() -> item.localImagePath
        // The prefix checks ignore case. A relative value is joined under the server: "/img/a.png"
        // has its leading slash trimmed and becomes normalizeApiBaseUrl(base) + "/img/a.png".
        url.startsWith("http://", true) || url.startsWith("https://", true) || url.startsWith("data:", true) -> url
        else -> normalizeApiBaseUrl(apiBaseUrl) + "/" + url.trimStart('/')
    }
}

/** Unidades que suma escanear [code]: las de la presentación con ese código; si no, 1. */
private fun scannedUnits(packages: List<PackagePresentation>, code: String) = packages.firstOrNull { it.barcode == code }?.quantity ?: 1.0

/**
 * `fromInventory` decides identity. Inventory hits keep their own barcode and id, so saving
 * updates that item; catalog and OpenFoodFacts hits take the scanned code and an empty id. The
 * starting quantity comes from scannedUnits: scanning the barcode of a presentation with quantity
 * 6 starts the card at 6.0.
 */
private fun bulkItemOf(found: InventoryItemSummary, code: String, status: String, fromInventory: Boolean) = BulkScanItem(
    barcode = if (fromInventory) found.barcode else code, inventoryItemId = if (fromInventory) found.id else "", name = found.name, brand = found.brand,
    category = found.category, imageUrl = found.imageUrl, sku = found.sku, unit = found.unit, costCents = found.costCents,
    priceCents = found.priceCents, minimumStock = found.minimumStock, inventoryKind = found.inventoryKind,
    contentUnit = found.contentUnit, contentPerUnit = found.contentPerUnit, unitsPerPack = found.unitsPerPack,
    packsPerCase = found.packsPerCase, allowsLooseFraction = found.allowsLooseFraction, isWeighted = found.isWeighted,
    weightUnit = found.weightUnit, status = status, localImagePath = found.localImagePath, packages = found.packages,
    quantity = scannedUnits(found.packages, code), wholesalePriceCents = found.wholesalePriceCents, wholesaleMinQty = found.wholesaleMinQty,
    linkedInventoryItemId = found.linkedInventoryItemId.orEmpty(), linkedItemQuantity = found.linkedItemQuantity,
)

/**
 * Busca [code]: si ya está en la lista suma sus unidades (las del pack si es una presentación); si no, en el
 * inventario (código o presentación), en el catálogo y en OpenFoodFacts (que se guarda en el catálogo); si
 * nadie lo conoce entra como nuevo.
 */
internal suspend fun lookup(
    scope: CoroutineScope,
    isLooking: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    barcodeInput: MutableState<String>,
    inventoryItems: List<InventoryItemSummary>,
    items: MutableState<List<BulkScanItem>>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    code: String,
) {
    // A blank code returns before any state is touched, so the input is not cleared.
    if (code.isBlank()) return
    isLooking.value = true
    errorMsg.value = ""
    try {
        // A code matches a card by its own barcode or by any of its presentations' barcodes.
        val idx = items.value.indexOfFirst { it.barcode == code || it.packages.any { p -> p.barcode == code } }
        if (idx >= 0) {
            // Adds units to the matching card. For a card with a presentation of quantity 12 under
            // code X, scanning X adds 12 and scanning the base code adds 1. The early return still
            // passes through the `finally`.
            items.value = items.value.mapIndexed { i, it -> if (i == idx) it.copy(quantity = it.quantity + scannedUnits(it.packages, code)) else it }
            return
        }
        // The loaded inventory is checked first, which needs no network call.
        val local = inventoryItems.firstOrNull { it.barcode == code || it.packages.any { p -> p.barcode == code } }
        // Each remote source is wrapped in runCatching, so a failure counts as "not known" and the
        // chain moves on. An OpenFoodFacts hit is also saved to the catalog before its card is
        // built.
        val item = local?.let { bulkItemOf(it, code, "existing", true) }
            ?: runCatching { ErpApi.lookupBarcode(apiBaseUrl, accessToken, businessId, code) }.getOrNull()
                ?.let { bulkItemOf(it, code, "found", false) }
            ?: runCatching { ErpApi.lookupOpenFoodFactsDirect(code) }.getOrNull()
                ?.also { saveOpenFoodFactsItem(apiBaseUrl, accessToken, businessId, code, it) }
                ?.let { bulkItemOf(it, code, "found", false) }
            ?: BulkScanItem(barcode = code, status = BULK_STATUS_NOT_FOUND, expanded = true)
        // New cards go to the end; a not-found card starts expanded so its detail fields are
        // visible.
        items.value = items.value + item
    } finally {
        // Runs on every exit, including the early return and a cancelled lookup, so the input is
        // always cleared and the spinner stopped.
        barcodeInput.value = ""
        isLooking.value = false
    }
}

/** Fila para bulkUpsertInventory (por id, código o SKU; quantity se suma al stock). */
internal fun BulkScanItem.toUpsertMap(): Map<String, Any?> = mapOf(
    "inventoryItemId" to inventoryItemId, "barcode" to barcode, "name" to name, "brand" to brand, "category" to category,
    "description" to description, "imageUrl" to imageUrl, "sku" to sku, "unit" to unit, "costCents" to costCents,
    "priceCents" to priceCents, "minimumStock" to minimumStock, "quantity" to quantity,
    "wholesalePriceCents" to wholesalePriceCents, "wholesaleMinQty" to wholesaleMinQty, "inventoryKind" to inventoryKind,
    "contentUnit" to contentUnit, "contentPerUnit" to contentPerUnit, "unitsPerPack" to unitsPerPack,
    "packsPerCase" to packsPerCase, "allowsLooseFraction" to allowsLooseFraction, "isWeighted" to isWeighted,
    "weightUnit" to weightUnit, "linkedInventoryItemId" to linkedInventoryItemId, "linkedItemQuantity" to linkedItemQuantity,
    "packages" to packages.map { mapOf("label" to it.label, "quantity" to it.quantity, "barcode" to it.barcode, "priceCents" to it.priceCents) },
)

/** Escaneo masivo: escanear o escribir códigos, editar las tarjetas y guardar todo de una vez. */
@Composable
internal fun BulkScanScreen(
    inventoryItems: List<InventoryItemSummary>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onRefresh: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on businessId, so switching business loads that business's draft into fresh item and
    // input holders.
    val draft = remember(businessId) { loadBulkScanDraft(businessId) }
    val items = remember(businessId) { mutableStateOf(draft.items) }
    val barcodeInput = remember(businessId) { mutableStateOf(draft.barcodeInput) }
    val isLooking = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val imageUploadingIndex = remember { mutableStateOf<Int?>(null) }
    val saving = remember { mutableStateOf(false) }
    // A counter rather than a flag: every press changes the effect key, so entering the same code
    // twice still runs two lookups. A new press while a lookup is running cancels it, and the
    // cancelled lookup's `finally` resets the input and spinner. Starting at 0 means no lookup
    // runs on first composition.
    val scans = remember { mutableStateOf(0) }
    // Restarts with businessId, receiving that business's item and input holders.
    DisposableEffect(businessId) { BulkScanDraftDisposable(businessId, items, barcodeInput) }
    LaunchedEffect(scans.value) {
        if (scans.value > 0) bulkScanLookupEffect(scope, isLooking, errorMsg, barcodeInput, inventoryItems, items, apiBaseUrl, accessToken, businessId)
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Escaneo masivo", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = barcodeInput.value, onValueChange = { barcodeInput.value = it }, singleLine = true,
                label = { Text("Escanea o escribe un código y presiona Enter") }, colors = formFieldColors(),
                modifier = Modifier.weight(1f).testTag("bulk-input").onPreviewKeyEvent {
                    // Consumes Enter only on key-down and returns true, so one key press makes
                    // exactly one lookup request.
                    if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) { scans.value++; true } else false
                },
            )
            if (isLooking.value) CircularProgressIndicator(Modifier.size(24.dp))
            OutlinedButton(onClick = { scans.value++ }) { Text("Buscar") }
            // Adds a blank, expanded not-found card for a product typed in by hand.
            OutlinedButton(onClick = { items.value = items.value + BulkScanItem(status = BULK_STATUS_NOT_FOUND, expanded = true) },
                content = BulkSlots.addButtonContent)
        }
        if (errorMsg.value.isNotBlank()) Text(errorMsg.value, color = AppColors.danger)
        val list = items.value
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index is part of the key, so cards with the same barcode (such as several blank
            // manual cards) still get distinct keys.
            items(
                count = list.size,
                key = BulkScanItemKey({ i, it -> "${it.barcode}#$i" }, list),
                contentType = BulkScanItemContentType(list),
            ) { i -> BulkScanItemContent(list, items, scope, apiBaseUrl, accessToken, businessId, inventoryItems, imageUploadingIndex, errorMsg)(this, i) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Adds up the quantities of every card, counted units and weights alike.
            Text("${list.size} producto(s) · ${formatQty(list.sumOf { it.quantity })} unidades", color = AppColors.textSecondary, modifier = Modifier.weight(1f))
            // Throws away both the stored draft and the current list.
            TextButton(onClick = {
                SessionManager.clearBulkScanDraft(businessId)
                items.value = emptyList()
                barcodeInput.value = ""
            }, content = BulkSlots.cancelText)
            // Saving requires at least one card, no save in progress and a name on every card.
            Button(enabled = list.isNotEmpty() && !saving.value && list.all { it.name.isNotBlank() }, modifier = Modifier.testTag("bulk-save"), onClick = {
                scope.launch {
                    saving.value = true
                    try {
                        // A snapshot of what is being sent; scanning can continue and change
                        // `items` while the request runs.
                        val sent = items.value
                        // If this throws, the list is left as it was and the error is shown
                        // instead.
                        ErpApi.bulkUpsertInventory(apiBaseUrl, accessToken, businessId, sent.map { it.toUpsertMap() })
                        SessionManager.clearBulkScanDraft(businessId)
                        // Cards still equal to what was sent are dropped. A card whose barcode
                        // matches a sent one keeps only the units scanned during the request: sent
                        // 3, now 5, so 2 remain; a difference of 0 or less drops it. Cards added
                        // during the request, or blank-barcode cards edited meanwhile, stay whole.
                        items.value = items.value.filterNot { it in sent }.mapNotNull { cur ->
                            val prev = sent.firstOrNull { it.barcode.isNotBlank() && it.barcode == cur.barcode } ?: return@mapNotNull cur
                            cur.copy(quantity = cur.quantity - prev.quantity).takeIf { it.quantity > 0 }
                        }
                        errorMsg.value = ""
                        onRefresh()
                    } catch (e: Exception) {
                        errorMsg.value = "No se pudo guardar: ${e.message ?: "error desconocido"}"
                    }
                    // Reached after both success and a caught error, so the button becomes usable
                    // again.
                    saving.value = false
                }
            }) { Text(if (saving.value) "Guardando..." else "Guardar todo") }
        }
    }
}

/** Tarjeta editable de un código escaneado. */
@Composable
internal fun BulkScanCard(
    item: BulkScanItem,
    idx: Int,
    items: List<BulkScanItem>,
    onItemsChanged: (List<BulkScanItem>) -> Unit,
    onRemove: () -> Unit,
    onPickImage: () -> Unit,
    isUploadingImage: Boolean,
    inventoryItems: List<InventoryItemSummary>,
    apiBaseUrl: String,
) {
    // Applies `f` to the card at `idx` and hands the whole new list to the caller, who owns it.
    val change = { f: (BulkScanItem) -> BulkScanItem -> onItemsChanged(items.mapIndexed { i, it -> if (i == idx) f(it) else it }) }
    // The badge follows the same cases as the lookup: a not-found status means new, an inventory
    // id means in inventory, and anything else came from the catalog.
    val (badge, badgeColor) = when {
        item.status == BULK_STATUS_NOT_FOUND -> "Nuevo: no está en el catálogo" to Color(0xFFC62828)
        item.inventoryItemId.isNotBlank() -> "En inventario" to Color(0xFF2E7D4A)
        else -> "Del catálogo" to AppColors.accent
    }
    Card(colors = CardDefaults.cardColors(containerColor = AppColors.surface), modifier = Modifier.fillMaxWidth().testTag("bulk-card-${item.barcode}")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(AppColors.surfaceAlt).clickable(onClick = onPickImage),
                    contentAlignment = Alignment.Center) {
                    // Wraps the card's two image fields in an otherwise empty summary so the same
                    // URL rules apply.
                    val image = resolveProductImageUrl(InventoryItemSummary(imageUrl = item.imageUrl, localImagePath = item.localImagePath), apiBaseUrl)
                    if (image.isNotBlank()) ProductImagePreview(image, item.name, Modifier.size(64.dp))
                    else Icon(Icons.Filled.AddAPhoto, "Elegir imagen", tint = AppColors.textSecondary)
                    // Overlays a spinner on the image while this card's upload runs.
                    if (isUploadingImage) CircularProgressIndicator(Modifier.size(24.dp))
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(item.barcode.ifBlank { "Sin código" }, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
                        Surface(shape = RoundedCornerShape(6.dp), color = badgeColor.copy(alpha = 0.12f)) {
                            Text(badge, Modifier.padding(horizontal = 6.dp, vertical = 2.dp), fontSize = 11.sp, color = badgeColor, fontWeight = FontWeight.Bold)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Editing the name also marks the details as edited.
                        OutlinedTextField(item.name, { v -> change { it.copy(name = v, detailsEdited = true) } }, label = { Text("Nombre") },
                            singleLine = true, colors = formFieldColors(), modifier = Modifier.weight(2f).testTag("bulk-name-$idx"))
                        // The field works in whole pesos: 12345 cents shows as "123". Input keeps
                        // only its digits and is multiplied by 100, so "1.990" becomes 199000
                        // cents and an empty field gives 0.
                        OutlinedTextField((item.priceCents / 100).toString(), { v -> change { it.copy(priceCents = (v.filter(Char::isDigit).toLongOrNull() ?: 0L) * 100L) } },
                            label = { Text("Precio") }, prefix = { Text("$") }, singleLine = true, colors = formFieldColors(), modifier = Modifier.weight(1f))
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    BulkSlots.quantityLabel()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Never goes below 1.0: 3.0 becomes 2.0, while 1.0 and anything below 2.0
                        // become 1.0.
                        IconButton(onClick = { change { it.copy(quantity = (it.quantity - 1).coerceAtLeast(1.0)) } }, content = BulkSlots.removeIcon)
                        Text(formatQty(item.quantity), fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
                        IconButton(onClick = { change { it.copy(quantity = it.quantity + 1) } }, content = BulkSlots.addIcon)
                    }
                }
                IconButton(onClick = onRemove, content = BulkSlots.closeIcon)
            }
            // The expanded flag lives on the card itself, so it changes through the same list
            // update as every other edit.
            TextButton(onClick = { change { it.copy(expanded = !it.expanded) } }) { Text(if (item.expanded) "Menos detalles" else "Más detalles") }
            if (item.expanded) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(item.brand, { v -> change { it.copy(brand = v) } }, label = { Text("Marca") }, singleLine = true,
                        colors = formFieldColors(), modifier = Modifier.weight(1f))
                    OutlinedTextField(item.category, { v -> change { it.copy(category = v) } }, label = BulkSlots.categoryLabel,
                        singleLine = true, colors = formFieldColors(), modifier = Modifier.weight(1f))
                    OutlinedTextField(item.sku, { v -> change { it.copy(sku = v) } }, label = { Text("SKU") }, singleLine = true,
                        colors = formFieldColors(), modifier = Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    BulkSlots.inventoryTypeLabel()
                    // Sets the kind and isWeighted together, so the two never disagree.
                    listOf("UNIT" to "Unidad", "WEIGHT" to "Peso").forEach { (kind, label) ->
                        FilterChip(selected = item.inventoryKind == kind, label = { Text(label) },
                            onClick = { change { it.copy(inventoryKind = kind, isWeighted = kind == "WEIGHT") } })
                    }
                    OutlinedTextField(item.contentUnit, { v -> change { it.copy(contentUnit = v) } }, label = BulkSlots.contentUnitLabel,
                        singleLine = true, colors = formFieldColors(), modifier = Modifier.width(160.dp))
                    // The weight unit field appears only for weighed products.
                    if (item.inventoryKind == "WEIGHT") OutlinedTextField(item.weightUnit, { v -> change { it.copy(weightUnit = v) } },
                        label = BulkSlots.weightUnitLabel, singleLine = true, colors = formFieldColors(), modifier = Modifier.width(120.dp))
                }
            }
        }
    }
}
