/*
 * Shows the inventory list with its search, filters, sorting, favorites and dialogs.
 * InventorySection turns the session bootstrap into InventoryScreen's inputs: sold quantities per
 * product name from recent sales, and a sticker callback that reports through a shared toast
 * state. InventoryScreen holds the list state and runs filterInventory again on every
 * recomposition. It opens the add, edit, stock-adjust and count dialogs through boolean or
 * nullable item states. The count dialog keeps counts per product id in a map state, and
 * countAdjustments reduces that map to the products whose count differs from stock, which are then
 * applied.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Sección Inventario de la barra lateral: la lista con sus diálogos; las etiquetas salen directo a
 * la impresora de etiquetas. [startWithCount] abre el conteo (submenú "Conteo").
 */
@Composable
internal fun InventorySection(
    bootstrap: ErpBootstrap,
    apiBaseUrl: String,
    businessId: String,
    onRefresh: () -> Unit,
    startWithCount: Boolean,
) {
    // The sticker is formatted and printed in this scope, off the click handler.
    val scope = rememberCoroutineScope()
    // Holds the toast text and whether it is an error. InventoryScreen clears it four seconds
    // after it is set.
    val toast = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Rebuilt only when the recentSales list changes. Voided sales are skipped, and quantities are
    // summed per product name: lines of 2 and 1.5 for "Pan" give Pan=3.5. Products that share a
    // name share a total.
    val soldByName = remember(bootstrap.overview.recentSales) {
        bootstrap.overview.recentSales.filter { it.status != "VOIDED" }.flatMap { it.items }
            .groupBy { it.productName }.mapValues { (_, lines) -> lines.sumOf { it.quantity } }
    }
    // No suspend refresh is passed, so the count dialog gets only the plain onRefresh.
    InventoryScreen(
        apiBaseUrl = apiBaseUrl,
        accessToken = bootstrap.login.accessToken,
        businessId = businessId,
        inventoryItems = bootstrap.overview.inventorySnapshot,
        categories = bootstrap.overview.categoryConfig?.inventory.orEmpty(),
        onRefresh = onRefresh,
        onRefreshAwait = null,
        onStickerRequest = { item ->
            scope.launch {
                // The sticker width comes from the print settings, in millimetres truncated to an
                // Int. printSticker's boolean result chooses between the success toast and the
                // error toast.
                val bytes = TsplPrinter.formatSticker(item.name, item.priceCents, item.barcode, PrintSettings.sticker.widthMm.toInt())
                toast.value = if (PrintJobs.printSticker(bytes)) "Etiqueta enviada: ${item.name}" to false
                else "No se pudo imprimir la etiqueta (revisa la impresora de etiquetas)" to true
            }
        },
        soldByName = soldByName,
        toastState = toast,
        startWithCount = startWithCount,
    )
}

/** Productos que pasan la búsqueda, el filtro de stock y la categoría, en el orden elegido (favoritos primero). */
internal fun filterInventory(
    items: List<InventoryItemSummary>,
    search: String,
    stockFilter: StockFilter,
    category: String?,
    sort: InventorySortOption,
    favoriteIds: MutableState<Set<Any?>>,
    soldByName: Map<String, Double> = emptyMap(),
): List<InventoryItemSummary> {
    // The query is trimmed, and an empty query lets every item through the text test.
    val q = search.trim()
    // Products missing from soldByName count as 0.0, so unsold items gather at one end of the
    // best-seller orders.
    val sold = { item: InventoryItemSummary -> soldByName[item.name] ?: 0.0 }
    // STOCK_CRITICO sorts by stock minus minimum, ascending, so the items furthest below their
    // minimum come first. Stock 2 with minimum 5 gives -3, which sorts before stock 10 with
    // minimum 5, which gives 5.
    val order: Comparator<InventoryItemSummary> = when (sort) {
        InventorySortOption.ALPHA_ASC -> InventoryNameComparator()
        InventorySortOption.ALPHA_DESC -> InventoryNameComparator().reversed()
        InventorySortOption.STOCK_CRITICO -> compareBy { it.stock - it.minimumStock }
        InventorySortOption.MAS_VENDIDOS -> compareByDescending(sold)
        InventorySortOption.MENOS_VENDIDOS -> compareBy(sold)
        InventorySortOption.PRICE_ASC -> compareBy { it.priceCents }
        InventorySortOption.PRICE_DESC -> compareByDescending { it.priceCents }
    }
    // Text matching is a case-insensitive substring search on name, barcode, SKU, brand and
    // category. A package barcode must equal the query exactly, so scanning a package code finds
    // its product. The category test is a case-insensitive exact match.
    return items.filter { item ->
        (q.isEmpty() || listOf(item.name, item.barcode, item.sku, item.brand, item.category).any { it.contains(q, ignoreCase = true) } ||
            item.packages.any { it.barcode == q }) &&
            (category == null || item.category.equals(category, ignoreCase = true)) &&
            when (stockFilter) {
                StockFilter.ALL -> true
                // LOW includes stock equal to the minimum, so an item at 0 with a minimum of 0
                // counts as low. OUT also catches negative stock.
                StockFilter.LOW -> item.stock <= item.minimumStock
                StockFilter.OUT -> item.stock <= 0.0
                StockFilter.GRANEL -> item.isGranel
            }
    }.sortedWith(FavoriteFirstInventoryComparator(favoriteIds).then(order))
}

/** Ajustes que deja un conteo: solo los productos cuyo total contado difiere del stock. */
internal fun countAdjustments(
    items: List<InventoryItemSummary>,
    rows: Map<String, CountRowState>,
): List<InventoryCountAdjustment> = items.mapNotNull { item ->
    val row = rows[item.id] ?: return@mapNotNull null
    // A product with no row was not counted and is skipped, rather than treated as zero.
    // unitsPerPack is floored at 1, so a value of 0 or less cannot wipe out the total.
    val total = row.totalUnits(maxOf(1, item.unitsPerPack))
    // Differences below 0.0001 are treated as equal, so floating-point noise from weights does not
    // create adjustments.
    if (abs(total - item.stock) < 0.0001) return@mapNotNull null
    val unit = if (item.isGranel) item.weightUnit.ifBlank { "kg" } else item.unit.ifBlank { "unidad" }
    // The difference is total minus stock, so counting 8 against a stock of 10 records -2. Packs
    // and cases are carried along with the note.
    InventoryCountAdjustment(item.id, item.name, item.stock, total, total - item.stock, row.note, unit, row.countedPacks, row.countedCases)
}

/**
 * Holds all view state for the list. When the caller does not share a toastState, a local one is
 * used. startWithCount opens the count dialog on entry.
 */
@Composable
internal fun InventoryScreen(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    inventoryItems: List<InventoryItemSummary>,
    categories: List<CategoryItem>,
    onRefresh: () -> Unit,
    onRefreshAwait: (suspend () -> Unit)?,
    onStickerRequest: (InventoryItemSummary) -> Unit,
    soldByName: Map<String, Double> = emptyMap(),
    toastState: MutableState<Pair<String, Boolean>?> = remember { mutableStateOf(null) },
    startWithCount: Boolean = false,
) {
    val search = remember { mutableStateOf("") }
    val stockFilter = remember { mutableStateOf(StockFilter.ALL) }
    val sort = remember { mutableStateOf(InventorySortOption.ALPHA_ASC) }
    val sortMenu = remember { mutableStateOf(false) }
    val category = remember { mutableStateOf<String?>(null) }
    // Favorites are read from SessionManager once and read again after each toggle.
    val favoriteIds = remember { mutableStateOf<Set<Any?>>(SessionManager.getFavoriteProductIds()) }
    val gridMode = remember { mutableStateOf(true) }
    val editingItemState = remember { mutableStateOf<InventoryItemSummary?>(null) }
    val stockAdjustItemState = remember { mutableStateOf<InventoryItemSummary?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    // Keyed by startWithCount, so when the caller changes the flag, the dialog's visibility is
    // reset to match it.
    val showCountDialogState = remember(startWithCount) { mutableStateOf(startWithCount) }
    // Counts keyed by product id, shared by both modes of the count dialog.
    val countRowsState = remember { mutableStateOf<Map<String, CountRowState>>(emptyMap()) }
    val applyingCountState = remember { mutableStateOf(false) }
    val iconByCategory = categories.associate { it.name.lowercase() to it.icon }
    // Configured categories come first, then non-blank item categories, deduplicated
    // case-insensitively with the first spelling kept. Config "Bebidas" and item "bebidas" give
    // one chip, "Bebidas".
    val categoryNames = (categories.map { it.name } + inventoryItems.map { it.category }.filter { it.isNotBlank() })
        .distinctBy { it.lowercase() }
    // Not memoized: the list is filtered and sorted again on every recomposition.
    val shown = filterInventory(inventoryItems, search.value, stockFilter.value, category.value, sort.value, favoriteIds, soldByName)

    // The effect restarts whenever the toast changes, so a new toast cancels the old timer and
    // gets its own four seconds before it is cleared.
    LaunchedEffect(toastState.value) { if (toastState.value != null) { delay(4000); toastState.value = null } }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Inventario", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
            // Counts left from a previous count are cleared each time the dialog is opened from
            // this button.
            OutlinedButton(onClick = { countRowsState.value = emptyMap(); showCountDialogState.value = true }) { Text("Contar inventario") }
            Button(onClick = { showAddDialog.value = true }, modifier = Modifier.testTag("inventory-add")) { Text("Agregar producto") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = search.value, onValueChange = { search.value = it }, singleLine = true,
                placeholder = { Text("Buscar por nombre, código, SKU o marca") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                colors = formFieldColors(), modifier = Modifier.weight(1f).testTag("inventory-search"),
            )
            Box {
                TextButton(onClick = { sortMenu.value = true }) {
                    Icon(Icons.Filled.SwapVert, null); Spacer(Modifier.width(4.dp)); Text(sort.value.label)
                }
                DropdownMenu(expanded = sortMenu.value, onDismissRequest = { sortMenu.value = false }) {
                    InventorySortOption.entries.forEach { option ->
                        DropdownMenuItem(text = { Text(option.label) }, onClick = { sort.value = option; sortMenu.value = false })
                    }
                }
            }
            IconButton(onClick = { gridMode.value = !gridMode.value }) {
                Icon(if (gridMode.value) Icons.Filled.ViewList else Icons.Filled.GridView, "Cambiar vista")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StockFilter.entries.forEach { f ->
                FilterChip(selected = stockFilter.value == f, onClick = { stockFilter.value = f }, label = { Text(f.label) })
            }
        }
        // Clicking the selected chip clears the category filter. Clicking another chip switches to
        // it.
        if (categoryNames.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(categoryNames) { name ->
                FilterChip(
                    selected = category.value.equals(name, ignoreCase = true),
                    onClick = { category.value = if (category.value.equals(name, ignoreCase = true)) null else name },
                    label = { Text(name) },
                    leadingIcon = { Icon(iconByCategory[name.lowercase()] ?: lucideIconFromName(""), null, Modifier.size(16.dp)) },
                )
            }
        }
        toastState.value?.let { (text, isError) ->
            Text(text, color = if (isError) AppColors.danger else AppColors.success, fontWeight = FontWeight.SemiBold)
        }
        Text("${shown.size} de ${inventoryItems.size} productos", color = AppColors.textSecondary, fontSize = 12.sp)
        // The adaptive minimum width is 190dp in grid mode and 420dp in list mode, so list mode
        // gives fewer, wider cells.
        LazyVerticalGrid(GridCells.Adaptive(if (gridMode.value) 190.dp else 420.dp), Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keyed by product id, so per-cell state follows a product when the sort or filter
            // moves it.
            items(shown, key = { it.id }) { item ->
                val favorite = item.id in favoriteIds.value
                // The card click and the stock and sticker buttons use action objects built from
                // the item and the state or callback they act on.
                Card(
                    onClick = EditInventoryItemAction(item, editingItemState),
                    colors = CardDefaults.cardColors(containerColor = AppColors.surface),
                    modifier = Modifier.testTag("inventory-item-${item.name}"),
                ) {
                    Column {
                        Box {
                            if (gridMode.value) {
                                InventoryItemContent(item)()
                                val image = resolveProductImageUrl(item, apiBaseUrl)
                                if (image.isNotBlank()) ProductImagePreview(
                                    image, item.name,
                                    Modifier.padding(12.dp).fillMaxWidth().height(60.dp).clip(RoundedCornerShape(8.dp)),
                                )
                            } else InventoryItemLine(item)
                        }
                        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(iconByCategory[item.category.lowercase()] ?: lucideIconFromName(""), item.category,
                                Modifier.padding(start = 4.dp).size(16.dp), tint = AppColors.textSecondary)
                            Spacer(Modifier.weight(1f))
                            // The toggle is stored through SessionManager, and the set is read
                            // back so that the star and the favorites-first order update.
                            IconButton(onClick = {
                                SessionManager.toggleFavoriteProduct(item.id)
                                favoriteIds.value = SessionManager.getFavoriteProductIds()
                            }, Modifier.size(36.dp)) {
                                Icon(if (favorite) Icons.Filled.Star else Icons.Filled.StarBorder, "Favorito",
                                    tint = if (favorite) AppColors.warning else AppColors.textSecondary)
                            }
                            IconButton(onClick = StockAdjustAction(item, stockAdjustItemState), Modifier.size(36.dp)) {
                                Icon(Icons.Filled.Tune, "Ajustar stock", tint = AppColors.textSecondary)
                            }
                            IconButton(onClick = StickerRequestAction(onStickerRequest, item), Modifier.size(36.dp)) {
                                Icon(Icons.Filled.Label, "Imprimir etiqueta", tint = AppColors.textSecondary)
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialogs are drawn outside the list column. Each is shown while its state is true or
    // non-null, and closing it resets that state.
    if (showAddDialog.value) {
        AddInventoryItemDialog(apiBaseUrl, accessToken, businessId, inventoryItems, onDismiss = { showAddDialog.value = false }, onRefresh = onRefresh)
    }
    editingItemState.value?.let { item ->
        InventoryEditDialog(item, apiBaseUrl, accessToken, businessId, onDismiss = { editingItemState.value = null }, onRefresh = onRefresh)
    }
    // StockAdjustDialog receives the state itself, so it closes by clearing that state.
    stockAdjustItemState.value?.let { item ->
        StockAdjustDialog(item, apiBaseUrl, accessToken, businessId, stockAdjustItemState, onRefresh)
    }
    if (showCountDialogState.value) {
        InventoryCountDialog(
            inventoryItems, countRowsState, applyingCountState, showCountDialogState, toastState,
            apiBaseUrl, accessToken, businessId, onRefreshAwait, onRefresh,
        )
    }
}

/** Conteo de inventario: cada fila compara lo contado con el stock; "Aplicar" envía solo las diferencias. */
@Composable
private fun InventoryCountDialog(
    inventoryItems: List<InventoryItemSummary>,
    countRowsState: MutableState<Map<String, CountRowState>>,
    applyingCountState: MutableState<Boolean>,
    showCountDialogState: MutableState<Boolean>,
    toastState: MutableState<Pair<String, Boolean>?>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onRefreshAwait: (suspend () -> Unit)?,
    onRefresh: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Switches between entering initial inventory and the comparison table. Both modes write the
    // same count map.
    val initialMode = remember { mutableStateOf(false) }
    // Sorted by name once for each inventory list, so rows keep their order while counts are
    // typed.
    val rows = remember(inventoryItems) { inventoryItems.sortedWith(InventoryNameComparator()) }
    // Recomputed on every recomposition. It drives the difference count and whether Apply is
    // enabled.
    val adjustments = countAdjustments(inventoryItems, countRowsState.value)
    Dialog(onDismissRequest = { showCountDialogState.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.width(1100.dp).heightIn(max = 720.dp), shape = RoundedCornerShape(16.dp), color = AppColors.surface) {
            Column(Modifier.padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Conteo de inventario", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
                    Text("Inventario inicial (cajas / packs / peso)", fontSize = 12.sp, color = AppColors.textSecondary)
                    Switch(checked = initialMode.value, onCheckedChange = { initialMode.value = it })
                }
                if (initialMode.value) {
                    LazyColumn(Modifier.weight(1f, fill = false)) {
                        items(rows, key = { it.id }) { item -> InitialInventoryRow(item, countRowsState) }
                    }
                } else {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        // Each header cell takes a weight in the row, so the column widths are set
                        // by these weights.
                        val header = { text: String, w: Float -> @Composable { Text(text, Modifier.weight(w), fontSize = 11.sp, color = AppColors.textSecondary) } }
                        header("Producto", 2f)(); header("Sistema", 0.8f)()
                        // The Cajas and Packs columns appear only when at least one product has
                        // more than one pack per case or more than one unit per pack.
                        if (inventoryItems.any { it.packsPerCase > 1 }) header("Cajas", 0.7f)()
                        if (inventoryItems.any { it.unitsPerPack > 1 }) header("Packs", 0.7f)()
                        header("Contado", 0.8f)(); header("Total", 0.7f)(); header("Dif.", 0.6f)(); header("Mov.", 0.7f)(); header("Nota", 1.2f)()
                    }
                    LazyColumn(Modifier.weight(1f, fill = false)) {
                        // Rows are built by index. The returned lambda is called with the item
                        // scope and the index.
                        items(rows.size) { i -> InventoryCountRowItem(rows, countRowsState, inventoryItems)(this, i) }
                    }
                }
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${adjustments.size} diferencia(s)", color = AppColors.textSecondary, modifier = Modifier.weight(1f))
                    TextButton(onClick = { showCountDialogState.value = false }) { Text("Cancelar") }
                    // Apply needs at least one difference and no apply already running.
                    Button(
                        enabled = adjustments.isNotEmpty() && !applyingCountState.value,
                        onClick = {
                            scope.launch {
                                // The applying flag is raised before the action runs. The action
                                // gets the dialog, toast and applying states.
                                applyingCountState.value = true
                                ApplyInventoryCountAction(
                                    adjustments, apiBaseUrl, accessToken, businessId, onRefreshAwait, onRefresh,
                                    showCountDialogState, toastState, applyingCountState,
                                )()
                            }
                        },
                    ) { Text(if (applyingCountState.value) "Aplicando..." else "Aplicar conteo") }
                }
            }
        }
    }
}

/** Fila del inventario inicial: cajas y packs (o peso, a granel) que pasan a ser el stock. */
@Composable
private fun InitialInventoryRow(item: InventoryItemSummary, countRowsState: MutableState<Map<String, CountRowState>>) {
    // A product with no stored row shows zero counted stock with the note "Inventario inicial".
    // That default is passed to the input handlers, not stored here.
    val row = countRowsState.value[item.id] ?: CountRowState(countedStock = 0.0, note = "Inventario inicial")
    // Both factors are floored at 1, so unset pack sizes count as one.
    val ppc = maxOf(1, item.packsPerCase)
    val upp = maxOf(1, item.unitsPerPack)
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(item.name, Modifier.weight(2f), fontSize = 13.sp, color = AppColors.textPrimary)
        if (item.isGranel) {
            Text(item.weightUnit, fontSize = 11.sp, color = AppColors.textSecondary)
            // The typed text is remembered per product. It is shown only while it parses, with a
            // comma read as a dot, to row.countedStock, so a spelling such as "2,50" stays
            // visible. Otherwise the stored value is shown through formatQty.
            val typed = remember(item.id) { mutableStateOf("") }
            BasicTextField(
                value = typed.value.takeIf { it.replace(",", ".").toDoubleOrNull() == row.countedStock } ?: formatQty(row.countedStock, true),
                onValueChange = { typed.value = it; InitialInventoryWeightInput(item, row, countRowsState)(it) },
                singleLine = true, modifier = Modifier.width(90.dp),
                decorationBox = { inner -> Box(Modifier.background(AppColors.surfaceAlt, RoundedCornerShape(8.dp)).padding(8.dp)) { inner() } },
            )
        } else {
            // The label shows the units in a case: 6 packs of 4 units gives "Cajas (×24)".
            Text("Cajas (×${ppc * upp})", fontSize = 11.sp, color = AppColors.textSecondary)
            BasicTextField(
                value = row.countedCases.toString(), onValueChange = InitialInventoryCasesInput(ppc, item, row, countRowsState),
                singleLine = true, modifier = Modifier.width(70.dp), decorationBox = { InitialInventoryCasesDecoration(row)(it) },
            )
            Text("Packs (×$upp)", fontSize = 11.sp, color = AppColors.textSecondary)
            BasicTextField(
                value = row.countedPacks.toString(), onValueChange = InitialInventoryPacksInput(ppc, item, row, countRowsState),
                singleLine = true, modifier = Modifier.width(70.dp), decorationBox = { InitialInventoryPacksDecoration(row)(it) },
            )
        }
        // The total is computed from the row with the floored units per pack and formatted with
        // decimals only for weighed products.
        Text("= ${formatQty(row.totalUnits(upp), item.isGranel)}", Modifier.weight(0.8f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
