/*
 * Draws the restaurant floor plan and lets the user edit it. TableMapScreen keeps the table list,
 * the floor configuration, the per-business orders, the zoom and pan, and the dialog flags in
 * Compose state. User actions change that state first, then launch ErpApi or helper calls in the
 * screen's coroutine scope, mostly ignoring failures. In edit mode the floor layer turns drags and
 * taps into new FloorConfig values through addElement and erase, and pushes the previous config
 * onto an undo list that also records table moves. FloorDrawing paints the config, TableCard draws
 * and drags each table, and TableEditorPanel and the dialogs edit tables and orders.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Ids de la mesa [tid] y de las agrupadas con ella: la raíz (mergedIntoId o la misma) y sus unidas. */
internal fun groupIdsFor(localTables: MutableState<List<CanvasTable>>, tid: String): Set<String> {
    // A table that is missing from the list, or not merged, is its own root. Only one level of
    // merging is followed.
    val root = localTables.value.firstOrNull { it.id == tid }?.mergedIntoId ?: tid
    // Example: if B and C both have mergedIntoId A, asking for A, B or C gives {A, B, C}.
    return setOf(root) + localTables.value.filter { it.mergedIntoId == root }.map { it.id }
}

/**
 * floorX and floorY become x and y. The shape name matches in any letter case and falls back to
 * MEDIUM. An unknown or differently cased status falls back to AVAILABLE.
 */
fun TableSummary.toCanvas(): CanvasTable = CanvasTable(
    id = id, name = name, capacity = capacity, rotation = rotation, zone = zone, mergedIntoId = mergedIntoId,
    width = width, height = height, chairs = chairs, x = floorX, y = floorY,
    shape = TableShape.entries.firstOrNull { it.name.equals(shape, ignoreCase = true) } ?: TableShape.MEDIUM,
    status = TableStatus.entries.firstOrNull { it.name == status } ?: TableStatus.AVAILABLE,
)

/**
 * Builds the update map for a table. The shape goes in lower case, coordinates are rounded to
 * whole numbers, and chairs become a side-to-count map, or null when the table has no chair
 * layout.
 */
fun CanvasTable.toSummaryUpdates(): Map<String, Any?> = mapOf(
    "name" to name, "capacity" to capacity, "shape" to shape.name.lowercase(), "rotation" to rotation,
    "floorX" to x.roundToInt(), "floorY" to y.roundToInt(), "zone" to zone, "width" to width, "height" to height,
    "chairs" to chairs?.let { mapOf("top" to it.top, "bottom" to it.bottom, "left" to it.left, "right" to it.right) },
    "status" to status.name, "mergedIntoId" to mergedIntoId,
)

/** Vuelve a leer las mesas del negocio. */
internal suspend fun refreshTableLocals(
    localTables: MutableState<List<CanvasTable>>,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
) {
    // A failed request leaves the current list as it is.
    runCatching { ErpApi.getTables(apiBaseUrl, bootstrap.login.accessToken, businessId.orEmpty()) }
        .onSuccess { r -> localTables.value = r.tables.map { it.toCanvas() } }
}

/** "#RRGGBB" o "#AARRGGBB" como ARGB Long (alfa FF si falta); otro texto da null. */
internal fun parseHexColor(hex: String?): Long? {
    // Surrounding spaces and one leading '#' are removed before parsing.
    val h = hex?.trim()?.removePrefix("#") ?: return null
    val v = h.toLongOrNull(16) ?: return null
    // Example: "#36B85A" parses to 0x36B85A and gains full alpha, giving 0xFF36B85A. An
    // eight-digit value keeps its own alpha, and any other length gives null.
    return when (h.length) { 6 -> 0xFF000000L or v; 8 -> v; else -> null }
}

/** Estado propio que el plano da a la mesa (statusOverrides), o null si no tiene. */
internal fun customStatusFor(tableId: String, overrides: List<StatusOverrideDto>, base: TableStatus): CustomTableStatus? {
    // Only the first override for this table with a non-blank key counts.
    val o = overrides.firstOrNull { it.tableId == tableId && it.customStatus.isNotBlank() } ?: return null
    // The label falls back to the key. The accent falls back to the fill color before the status
    // default, so an override that sets only color gives one color for both.
    return CustomTableStatus(
        key = o.customStatus,
        label = o.label?.takeIf { it.isNotBlank() } ?: o.customStatus,
        bgColor = parseHexColor(o.color) ?: base.defaultBg,
        accentColor = parseHexColor(o.accentColor) ?: parseHexColor(o.color) ?: base.defaultAccent,
    )
}

/** Medidas en el plano de cada forma de mesa. */
internal fun shapeDimensions(shape: TableShape): ShapeDimensions = when (shape) {
    // A table with no width or height of its own is drawn at the first two values.
    TableShape.SMALL -> ShapeDimensions(70.dp, 70.dp, 1, 2)
    TableShape.MEDIUM -> ShapeDimensions(90.dp, 90.dp, 2, 2)
    TableShape.LARGE -> ShapeDimensions(140.dp, 90.dp, 2, 3)
    TableShape.ROUND -> ShapeDimensions(90.dp, 90.dp, 2, 2)
    TableShape.BOOTH -> ShapeDimensions(120.dp, 80.dp, 1, 2)
    TableShape.LONG -> ShapeDimensions(200.dp, 80.dp, 2, 4)
    TableShape.SEAT -> ShapeDimensions(50.dp, 50.dp, 1, 1)
}

/** Modelos de mesa del editor. */
internal val tableModelPresets: List<TableModelPreset> = listOf(
    TableModelPreset("Mesa 2", "Cuadradas", TableShape.SMALL, 70, 70, 2, "2", TableChairLayout(left = 1, right = 1)),
    TableModelPreset("Mesa 4", "Cuadradas", TableShape.MEDIUM, 90, 90, 4, "4", TableChairLayout(1, 1, 1, 1)),
    TableModelPreset("Redonda 4", "Redondas", TableShape.ROUND, 90, 90, 4, "4", TableChairLayout(1, 1, 1, 1)),
    TableModelPreset("Mesa 6", "Rectangulares", TableShape.LARGE, 140, 90, 6, "6", TableChairLayout(2, 2, 1, 1)),
    TableModelPreset("Mesa larga 8", "Rectangulares", TableShape.LONG, 200, 80, 8, "8-10", TableChairLayout(4, 4, 0, 0)),
    TableModelPreset("Box", "Sillones", TableShape.BOOTH, 120, 80, 4, "4", TableChairLayout(2, 2, 0, 0)),
    TableModelPreset("Puesto barra", "Barra", TableShape.SEAT, 50, 50, 1, "1", TableChairLayout(bottom = 1)),
)

/** Estilo de cada tipo de área. */
internal fun zoneAreaStyle(kind: ZoneAreaKind): ZoneAreaStyle = when (kind) {
    // FloorDrawing uses the fill and border of these styles, and the screen uses the label color
    // for area names.
    ZoneAreaKind.TERRACE -> ZoneAreaStyle(Color(0x2236B85A), Color(0xFF36B85A), false, Color(0xFF285945))
    ZoneAreaKind.VIP -> ZoneAreaStyle(Color(0x22C9A227), Color(0xFFC9A227), false, Color(0xFF7A5C00))
    ZoneAreaKind.WC -> ZoneAreaStyle(Color(0x22378ADD), Color(0xFF378ADD), true, Color(0xFF1F4E7A))
    ZoneAreaKind.BAR -> ZoneAreaStyle(Color(0x22D85A30), Color(0xFFD85A30), false, Color(0xFF7A2E12))
    ZoneAreaKind.KITCHEN -> ZoneAreaStyle(Color(0x22888888), Color(0xFF888888), true, Color(0xFF444444))
    ZoneAreaKind.ENTRANCE -> ZoneAreaStyle(Color(0x227C3AED), Color(0xFF7C3AED), false, Color(0xFF4C1D95))
    ZoneAreaKind.CUSTOM -> ZoneAreaStyle(Color(0x11000000), Color(0xFFAAAAAA), false, Color(0xFF555555))
}

/**
 * A zero or negative stored thickness is drawn as 6 dp.
 */
fun WallSegmentDto.toWall() = WallSegment(id, x1, y1, x2, y2, thickness.takeIf { it > 0f } ?: 6f, zone)
fun StairSegmentDto.toStair() = StairSegment(id, x1, y1, x2, y2, zone)

/** Pedidos de mesa por negocio: siguen abiertos al cambiar de sección. */
private val tableOrdersByBusiness = mutableMapOf<String, MutableState<Map<String, TableOrder>>>()

/**
 * Grid step in plan dp. Drawn points snap to it, it is the smallest side of a drawn area or
 * decoration, and edit mode draws grid lines at this spacing.
 */
private const val GRID = 20f

/**
 * Plano del local: mesas con su estado y tiempo, acciones de mesa (productos, cocina, cobro, grupos) y
 * el editor del plano (mesas, sillas, zonas, muros, escaleras, puertas, recepción, decoración).
 */
@Composable
fun TableMapScreen(apiBaseUrl: String, bootstrap: ErpBootstrap, businessId: String?, onRefresh: () -> Unit) {
    val scope = rememberCoroutineScope()
    val token = bootstrap.login.accessToken
    // Seeded from the bootstrap overview and replaced once the fetch below returns. Keyed by
    // business, so switching business starts over.
    val localTables = remember(businessId) { mutableStateOf(bootstrap.overview.tables.map { it.toCanvas() }) }
    // Orders live in the file-level map, with one state per business and null read as an empty
    // key. They therefore stay open when this screen leaves composition and comes back.
    val tableOrders = remember(businessId) { tableOrdersByBusiness.getOrPut(businessId.orEmpty()) { mutableStateOf(emptyMap()) } }
    val editingId = remember { mutableStateOf<String?>(null) }
    // Used to name new draft tables. It starts one past the current count and is handed to
    // createTableFromCanvas.
    val nextTableNum = remember { mutableStateOf(localTables.value.size + 1) }
    val tableError = remember { mutableStateOf("") }
    val savingTable = remember { mutableStateOf(false) }
    val kdsZones = remember { mutableStateOf<List<KdsZoneConfig>>(emptyList()) }
    val popupTableId = remember { mutableStateOf<String?>(null) }
    val editMode = remember { mutableStateOf(false) }
    val currentZone = remember { mutableStateOf<String?>(null) }
    val floorConfig = remember(businessId) { mutableStateOf(bootstrap.overview.floorConfig ?: FloorConfig()) }
    val tool = remember { mutableStateOf(ZoneEditorTool.SELECT) }
    val elementKind = remember { mutableStateOf("") }
    val activeDrag = remember { mutableStateOf<ActiveDrag?>(null) }
    val dragEnd = remember { mutableStateOf(Offset.Zero) }
    // Holds MoveRecord entries for table drags and FloorConfig snapshots taken before each plan
    // edit, newest last.
    val undo = remember { mutableStateOf<List<Any>>(emptyList()) }
    val viewKey = "table_map_view_${businessId.orEmpty()}"
    // The saved view is '|'-separated text read as scale, panX and panY; a missing value falls
    // back to 1, 0 or 0.
    val saved = remember(viewKey) { SessionManager.getMapViewState(viewKey).split('|').mapNotNull { it.toFloatOrNull() } }
    val scale = remember(viewKey) { mutableFloatStateOf(saved.getOrNull(0) ?: 1f) }
    val panX = remember(viewKey) { mutableFloatStateOf(saved.getOrNull(1) ?: 0f) }
    val panY = remember(viewKey) { mutableFloatStateOf(saved.getOrNull(2) ?: 0f) }
    val showZoneManager = remember { mutableStateOf(false) }
    val chargeTableId = remember { mutableStateOf<String?>(null) }
    val detailTableId = remember { mutableStateOf<String?>(null) }
    val addProductTableId = remember { mutableStateOf<String?>(null) }
    val groupingFrom = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val density = LocalDensity.current
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // The selected business's name, or else the login's business name; it is passed to the sale.
    val businessName = bootstrap.businesses.firstOrNull { it.id == businessId }?.name ?: bootstrap.login.user.businessName.orEmpty()

    DisposableEffect(businessId) { TableMapDisposeEffect(localTables, apiBaseUrl, bootstrap, businessId) }
    // Every change of zoom or pan is sent to MapViewStateSaver for this view key.
    LaunchedEffect(viewKey) { snapshotFlow { Triple(scale.floatValue, panX.floatValue, panY.floatValue) }.collect(MapViewStateSaver(viewKey)) }
    // Kitchen zones fall back to an empty list on failure. A failed table fetch keeps the
    // bootstrap tables and floor config.
    LaunchedEffect(businessId) {
        kdsZones.value = runCatching { ErpApi.getKdsZones(apiBaseUrl, token, businessId.orEmpty()) }.getOrDefault(emptyList())
        runCatching { ErpApi.getTables(apiBaseUrl, token, businessId.orEmpty()) }.onSuccess { r ->
            localTables.value = r.tables.map { it.toCanvas() }
            r.floorConfig?.let { floorConfig.value = it }
        }
    }
    // Same root rule as groupIdsFor: the merge target, or the id itself.
    fun rootOf(id: String) = localTables.value.firstOrNull { it.id == id }?.mergedIntoId ?: id
    fun setLocal(id: String, change: (CanvasTable) -> CanvasTable) {
        localTables.value = localTables.value.map { if (it.id == id) change(it) else it }
    }
    // The config being replaced is pushed first, so Deshacer can restore it.
    fun pushConfig(next: FloorConfig) { undo.value = undo.value + floorConfig.value; floorConfig.value = next }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Local", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
            FilterChip(currentZone.value == null, { currentZone.value = null }, { Text("Todas") })
            floorConfig.value.zones.forEach { z -> FilterChip(currentZone.value == z, { currentZone.value = z }, { Text(z) }) }
            // Zoom moves in steps of 0.1 and stays between 0.4 and 2.5.
            OutlinedButton({ scale.floatValue = (scale.floatValue - 0.1f).coerceAtLeast(0.4f) }) { Text("−") }
            Text("${(scale.floatValue * 100).roundToInt()}%", color = AppColors.textSecondary)
            OutlinedButton({ scale.floatValue = (scale.floatValue + 0.1f).coerceAtMost(2.5f) }) { Text("+") }
            // Switching mode also drops the selected table and returns to the move tool.
            Button({ editMode.value = !editMode.value; editingId.value = null; tool.value = ZoneEditorTool.SELECT }, Modifier.testTag("edit-mode")) {
                Text(if (editMode.value) "Terminar edición" else "Editar plano")
            }
        }
        if (editMode.value) Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each preset adds a draft table locally before the server call, laid out six per row,
            // 120 dp apart. With 7 tables already present, the new one goes to x 160, y 160. Its
            // zone is the one being shown, else the first configured zone, else empty.
            tableModelPresets.forEach { p ->
                OutlinedButton(onClick = {
                    val n = nextTableNum.value
                    val draft = CanvasTable(
                        id = "draft-${System.currentTimeMillis()}", name = "$n", shape = p.shape, capacity = p.capacity,
                        x = 40f + (localTables.value.size % 6) * 120f, y = 40f + (localTables.value.size / 6) * 120f,
                        zone = currentZone.value ?: floorConfig.value.zones.firstOrNull().orEmpty(),
                        width = p.width, height = p.height, chairs = p.chairs,
                    )
                    localTables.value = localTables.value + draft
                    savingTable.value = true
                    scope.launch { createTableFromCanvas(apiBaseUrl, bootstrap, businessId, draft, onRefresh, localTables, tableOrders, editingId, nextTableNum, tableError, savingTable) }
                }) { Text("+ ${p.label}", fontSize = 12.sp) }
            }
        }
        if (editMode.value) Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            ZoneEditorTool.entries.forEach { t ->
                FilterChip(tool.value == t, { tool.value = t; elementKind.value = elementKinds(t).firstOrNull()?.first.orEmpty() }, { Text(toolLabel(t), fontSize = 12.sp) })
            }
            OutlinedButton({ showZoneManager.value = true }) { Text("Zonas") }
            // The button is disabled when the list is empty, so last() always finds an entry. A
            // move is undone locally and saved again. A config snapshot only replaces the local
            // plan until Guardar mapa is pressed.
            OutlinedButton(enabled = undo.value.isNotEmpty(), onClick = {
                when (val last = undo.value.last()) {
                    is MoveRecord -> {
                        setLocal(last.id) { it.copy(x = last.x, y = last.y) }
                        scope.launch { saveTablePosition(apiBaseUrl, bootstrap, last.id, businessId, last.x, last.y) }
                    }
                    is FloorConfig -> floorConfig.value = last
                }
                undo.value = undo.value.dropLast(1)
            }) { Text("Deshacer") }
            // Two launches run on their own: the floor config save, which sets the message, and
            // the table sync.
            Button(modifier = Modifier.testTag("save-map"), onClick = {
                scope.launch {
                    runCatching { ErpApi.saveFloorConfig(apiBaseUrl, token, businessId.orEmpty(), floorConfig.value) }
                        .onSuccess { message.value = "Plano guardado" }
                        .onFailure { message.value = it.message ?: "No se pudo guardar el plano" }
                }
                scope.launch(block = RestaurantTableMapSync(localTables, apiBaseUrl, bootstrap, businessId))
            }) { Text("Guardar mapa") }
        }
        // Only the wall, area and decoration tools have sub-kinds to pick.
        if (editMode.value && elementKinds(tool.value).isNotEmpty()) Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            elementKinds(tool.value).forEach { (key, label) ->
                FilterChip(elementKind.value == key, { elementKind.value = key }, { Text(label, fontSize = 11.sp) })
            }
        }
        (message.value ?: tableError.value.takeIf { it.isNotBlank() })?.let { Text(it, color = AppColors.textSecondary, fontSize = 12.sp) }
        // Shown while a grouping waits for the user to tap the second table.
        groupingFrom.value?.let { Text("Toca la mesa que quieres unir a ${localTables.value.firstOrNull { t -> t.id == it }?.name.orEmpty()}", color = Color(0xFF7C3AED)) }

        Row(Modifier.weight(1f).fillMaxWidth()) {
            Box(
                Modifier.weight(1f).fillMaxSize().clipToBounds().background(Color(0xFFF7F7F4))
                    .border(1.dp, AppColors.border)
                    .pointerInput(editMode.value, tool.value) {
                        // The plan pans only outside edit mode or with the move tool, which leaves
                        // drags to the drawing layer. The keys restart the handler whenever the
                        // mode or the tool changes.
                        if (!editMode.value || tool.value == ZoneEditorTool.SELECT) detectDragGestures { _, d ->
                            panX.floatValue += d.x; panY.floatValue += d.y
                        }
                    },
            ) {
                // The plan is a fixed 2000 by 1400 dp surface that may be larger than the
                // viewport. Zoom and pan are applied as a layer transform from its top-left
                // corner.
                Box(
                    Modifier.wrapContentSize(Alignment.TopStart, unbounded = true).requiredSize(2000.dp, 1400.dp)
                        .graphicsLayer(
                            scaleX = scale.floatValue, scaleY = scale.floatValue,
                            translationX = panX.floatValue, translationY = panY.floatValue,
                            transformOrigin = TransformOrigin(0f, 0f),
                        ),
                ) {
                    // cfg is read once per composition for drawing. The gesture handlers read
                    // floorConfig.value instead, so they see later edits.
                    val cfg = floorConfig.value
                    // Drawing tools and eraser work on the floor itself, in dp of the plan.
                    Box(Modifier.matchParentSize().pointerInput(editMode.value, tool.value) {
                        // Outside edit mode this layer takes no input, so drags reach the pan
                        // handler.
                        if (!editMode.value) return@pointerInput
                        // Drawing tools snap the start point and each move to GRID. The kind is
                        // the chosen sub-kind or, for a tool without sub-kinds such as stairs, the
                        // tool name, which addElement reads as STAIRS. The element is added only
                        // when the drag ends; a cancelled drag is dropped.
                        when (tool.value) {
                            ZoneEditorTool.SELECT -> {}
                            // Positions are divided by density to get plan dp. A tap near nothing
                            // returns null and adds no undo entry.
                            ZoneEditorTool.ERASER -> detectTapGestures { p ->
                                val w = Offset(p.x / density.density, p.y / density.density)
                                erase(floorConfig.value, w)?.let { pushConfig(it) }
                            }
                            else -> detectDragGestures(
                                onDragStart = { p ->
                                    val w = Offset(snapToGrid(p.x / density.density, GRID), snapToGrid(p.y / density.density, GRID))
                                    activeDrag.value = ActiveDrag(elementKind.value.ifBlank { tool.value.name }, w); dragEnd.value = w
                                },
                                onDragEnd = {
                                    val d = activeDrag.value
                                    if (d != null) pushConfig(addElement(floorConfig.value, d, dragEnd.value, currentZone.value.orEmpty()))
                                    activeDrag.value = null
                                },
                                onDragCancel = { activeDrag.value = null },
                            ) { change, _ ->
                                dragEnd.value = Offset(
                                    snapToGrid(change.position.x / density.density, GRID),
                                    snapToGrid(change.position.y / density.density, GRID),
                                )
                            }
                        }
                    })
                    // Children are layered in order: the floor drawing, then decoration and area
                    // labels, then tables, then the quick-action popup on top.
                    FloorDrawing(cfg, currentZone.value, editMode.value, activeDrag.value, dragEnd.value)
                    // Decoration with no zone shows under every zone filter.
                    cfg.decorItems.filter { currentZone.value == null || it.zone.isEmpty() || it.zone == currentZone.value }.forEach { d ->
                        Text(
                            d.label.ifBlank { DecorItemKind.of(d.type).label }, fontSize = 10.sp, color = AppColors.textSecondary,
                            modifier = Modifier.offset(d.x.dp + 4.dp, d.y.dp + 2.dp),
                        )
                    }
                    cfg.zoneAreas.forEach { a ->
                        val st = zoneAreaStyle(ZoneAreaKind.of(a.kind))
                        Text(a.name.ifBlank { ZoneAreaKind.of(a.kind).label }, fontSize = 11.sp, color = st.labelColor,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.offset(a.x.dp + 6.dp, a.y.dp + 4.dp))
                    }
                    // A table shows only when its zone equals the selected one, so tables with an
                    // empty zone appear only under Todas.
                    localTables.value.filter { currentZone.value == null || it.zone == currentZone.value }.forEach { t ->
                        val order = tableOrders.value[rootOf(t.id)]
                        val custom = customStatusFor(t.id, cfg.statusOverrides, t.status)
                        // onMoved first records the position before the drag, t.x and t.y, so undo
                        // can put it back, then moves the table and saves it.
                        TableCard(
                            t, order, custom, editMode.value, editingId.value == t.id, density, touchSlop,
                            onClick = {
                                val from = groupingFrom.value
                                when {
                                    // While grouping, tapping another table merges it into the
                                    // root of the first table, so grouping with a member joins the
                                    // existing group. The server update is fire-and-forget.
                                    // Tapping the first table again falls through to the normal
                                    // branches.
                                    from != null && from != t.id -> {
                                        val root = rootOf(from)
                                        groupingFrom.value = null
                                        setLocal(t.id) { it.copy(mergedIntoId = root) }
                                        scope.launch { runCatching { ErpApi.updateTable(apiBaseUrl, token, t.id, businessId.orEmpty(), mapOf("mergedIntoId" to root)) } }
                                    }
                                    editMode.value -> editingId.value = t.id
                                    else -> popupTableId.value = t.id
                                }
                            },
                            onMoved = { x, y ->
                                undo.value = undo.value + MoveRecord(t.id, t.x, t.y)
                                setLocal(t.id) { it.copy(x = x, y = y) }
                                scope.launch { saveTablePosition(apiBaseUrl, bootstrap, t.id, businessId, x, y) }
                            },
                        )
                    }
                    // The popup is found by id and closes if the table is removed; its order,
                    // product, kitchen and charge actions work on the group root.
                    popupTableId.value?.let { id -> localTables.value.firstOrNull { it.id == id } }?.let { t ->
                        val root = rootOf(t.id)
                        // A status change is applied to every table of the group at once, both
                        // locally and through RestaurantStatusSync. Ungrouping clears only this
                        // table's mergedIntoId.
                        TableQuickActionPopup(
                            table = t,
                            order = tableOrders.value[root],
                            onChangeStatus = { st ->
                                val ids = groupIdsFor(localTables, t.id)
                                localTables.value = localTables.value.map { if (it.id in ids) it.copy(status = st) else it }
                                scope.launch(block = RestaurantStatusSync(ids.toList(), apiBaseUrl, bootstrap, businessId, st.name))
                            },
                            onAddProduct = { addProductTableId.value = root; popupTableId.value = null },
                            onSendToKitchen = {
                                val order = tableOrders.value[root]
                                popupTableId.value = null
                                if (order != null) scope.launch {
                                    // The result message is read from the order's sentToKitchen
                                    // flag after the call returns.
                                    sendOrderToKitchen(order, apiBaseUrl, bootstrap, kdsZones, businessId, root, localTables, onRefresh, tableOrders)
                                    message.value = if (tableOrders.value[root]?.sentToKitchen == true) "Comanda enviada a cocina" else "No se pudo enviar a cocina"
                                }
                            },
                            onCharge = { chargeTableId.value = root; popupTableId.value = null },
                            onViewOrder = { detailTableId.value = root; popupTableId.value = null },
                            onDismiss = { popupTableId.value = null },
                            grouped = t.mergedIntoId != null,
                            onGroup = { groupingFrom.value = t.id; popupTableId.value = null },
                            onUngroup = {
                                popupTableId.value = null
                                setLocal(t.id) { it.copy(mergedIntoId = null) }
                                scope.launch { runCatching { ErpApi.updateTable(apiBaseUrl, token, t.id, businessId.orEmpty(), mapOf("mergedIntoId" to null)) } }
                            },
                        )
                    }
                }
            }
            // The editor panel shows only in edit mode while the selected id still matches a
            // table. Save sends the latest local copy of the table, so changes made through
            // onChange are included.
            if (editMode.value) editingId.value?.let { id -> localTables.value.firstOrNull { it.id == id } }?.let { t ->
                TableEditorPanel(
                    t, floorConfig.value.zones, savingTable.value,
                    onChange = { c -> setLocal(t.id) { c } },
                    onPreset = { p ->
                        setLocal(t.id) { it.copy(shape = p.shape, width = p.width, height = p.height, capacity = p.capacity, chairs = p.chairs) }
                        scope.launch { updateTablePreset(apiBaseUrl, bootstrap, t.id, businessId, p) }
                    },
                    onChairs = { c ->
                        setLocal(t.id) { it.copy(chairs = c) }
                        scope.launch { updateTableChairs(apiBaseUrl, bootstrap, t.id, businessId, c) }
                    },
                    onSave = {
                        savingTable.value = true
                        scope.launch { saveCanvasTable(apiBaseUrl, bootstrap, localTables.value.first { it.id == t.id }, businessId, onRefresh, localTables, tableError, savingTable) }
                    },
                    onDelete = {
                        editingId.value = null
                        localTables.value = localTables.value.filterNot { it.id == t.id }
                        scope.launch {
                            // The table is removed locally first. If the request fails, it is
                            // added back at the end of the list and the error is shown.
                            runCatching { ErpApi.deleteTable(apiBaseUrl, token, t.id, businessId.orEmpty()) }
                                .onFailure { e ->
                                    localTables.value = localTables.value + t
                                    tableError.value = e.message ?: "No se pudo eliminar la mesa"
                                }
                        }
                    },
                    onClose = { editingId.value = null },
                )
            }
        }
    }

    // Zone edits change the local config at once, but the config is saved only when the dialog is
    // dismissed. Each table touched by a rename or delete is updated on the server right away.
    if (showZoneManager.value) ZoneManagerDialog(
        zones = floorConfig.value.zones,
        onAdd = { z -> floorConfig.value = floorConfig.value.copy(zones = floorConfig.value.zones + z) },
        onRename = { old, new ->
            floorConfig.value = floorConfig.value.copy(zones = floorConfig.value.zones.map { if (it == old) new else it })
            localTables.value.filter { it.zone == old }.forEach { t ->
                setLocal(t.id) { it.copy(zone = new) }
                scope.launch { runCatching { ErpApi.updateTable(apiBaseUrl, token, t.id, businessId.orEmpty(), mapOf("zone" to new)) } }
            }
            if (currentZone.value == old) currentZone.value = new
        },
        onDelete = { z ->
            val rest = floorConfig.value.zones - z
            floorConfig.value = floorConfig.value.copy(zones = rest)
            localTables.value.filter { it.zone == z }.forEach { t ->
                setLocal(t.id) { it.copy(zone = rest.first()) }
                // Tables of a deleted zone move to the first zone left in the list.
                scope.launch { runCatching { ErpApi.updateTable(apiBaseUrl, token, t.id, businessId.orEmpty(), mapOf("zone" to rest.first())) } }
            }
            if (currentZone.value == z) currentZone.value = null
        },
        onDismiss = {
            showZoneManager.value = false
            scope.launch { runCatching { ErpApi.saveFloorConfig(apiBaseUrl, token, businessId.orEmpty(), floorConfig.value) } }
        },
    )

    // addProductTableId holds a group root. A product with the same id and source adds one to the
    // existing line's quantity; otherwise it is appended as a new line. Any change marks the order
    // as not yet sent to the kitchen.
    addProductTableId.value?.let { tid ->
        AddProductDialog(bootstrap, onDismiss = { addProductTableId.value = null }) { item ->
            val current = tableOrders.value[tid]
            val base = current ?: TableOrder(tableId = tid, kdsOrderId = null)
            val same = base.items.indexOfFirst { it.productId == item.productId && it.source == item.source }
            val items = if (same >= 0) base.items.mapIndexed { i, it -> if (i == same) it.copy(quantity = it.quantity + 1) else it } else base.items + item
            tableOrders.value = tableOrders.value + (tid to base.copy(items = items, sentToKitchen = false))
            // A new or empty order turns every table of the group OCCUPIED, locally and on the
            // server.
            if (current == null || current.isEmpty) {
                val ids = groupIdsFor(localTables, tid)
                localTables.value = localTables.value.map { if (it.id in ids) it.copy(status = TableStatus.OCCUPIED) else it }
                scope.launch { markTableOccupied(apiBaseUrl, bootstrap, tid, businessId) }
            }
        }
    }
    // The quantity changes by delta, and lines at zero or below are dropped. The order is then
    // marked as not sent.
    detailTableId.value?.let { tid ->
        TableOrderDetailDialog(
            localTables.value.firstOrNull { it.id == tid }?.name.orEmpty(), tableOrders.value[tid],
            onQuantity = { index, delta ->
                tableOrders.value[tid]?.let { o ->
                    val items = o.items.mapIndexed { i, it -> if (i == index) it.copy(quantity = it.quantity + delta) else it }.filter { it.quantity > 0 }
                    tableOrders.value = tableOrders.value + (tid to o.copy(items = items, sentToKitchen = false))
                }
            },
            onDismiss = { detailTableId.value = null },
        )
    }
    chargeTableId.value?.let { tid ->
        TableChargeDialog(
            tableName = localTables.value.firstOrNull { it.id == tid }?.name.orEmpty(),
            order = tableOrders.value[tid],
            onDismiss = { chargeTableId.value = null },
        ) { mode, customCents, customerName, payMethod ->
            chargeTableId.value = null
            // The dialog has already closed. The message reflects only whether runTableSale threw,
            // and onRefresh runs in both cases.
            scope.launch {
                // The order is read when the sale starts, not when the dialog was confirmed.
                val charged = runCatching { runTableSale(mode, customCents, tableOrders.value[tid], localTables, tid, apiBaseUrl, bootstrap, businessId, customerName, payMethod, businessName, tableOrders) }
                message.value = if (charged.isSuccess) "Mesa cobrada y liberada" else "No se pudo cobrar la mesa"
                onRefresh()
            }
        }
    }
}

/**
 * Chip labels for the editor tools.
 */
private fun toolLabel(t: ZoneEditorTool) = when (t) {
    ZoneEditorTool.SELECT -> "Mover"
    ZoneEditorTool.WALL -> "Muro"
    ZoneEditorTool.STAIRS -> "Escalera"
    ZoneEditorTool.ZONE -> "Área"
    ZoneEditorTool.DECOR -> "Decoración"
    ZoneEditorTool.ERASER -> "Borrar"
}

/** Qué dibuja cada herramienta: clave para [addElement] y su nombre. */
private fun elementKinds(t: ZoneEditorTool): List<Pair<String, String>> = when (t) {
    // Keys are WALL, DOOR or RECEPTION as plain words, and ZONE:<kind> or DECOR:<kind> for areas
    // and decoration. addElement splits them at ':'. Other tools, stairs included, have no
    // sub-kinds.
    ZoneEditorTool.WALL -> listOf("WALL" to "Muro", "DOOR" to "Puerta", "RECEPTION" to "Recepción")
    ZoneEditorTool.ZONE -> ZoneAreaKind.entries.map { "ZONE:${it.name}" to it.label }
    ZoneEditorTool.DECOR -> DecorItemKind.entries.map { "DECOR:${it.name}" to it.label }
    else -> emptyList()
}

/** El plano con el elemento que dibuja [drag] (de su inicio a [end]) añadido. */
internal fun addElement(cfg: FloorConfig, drag: ActiveDrag, end: Offset, zone: String): FloorConfig {
    val s = drag.startWorld
    // The id joins the lower-case key prefix to the current time, for example zone-<millis>.
    val id = "${drag.kind.substringBefore(':').lowercase()}-${System.currentTimeMillis()}"
    val left = minOf(s.x, end.x); val top = minOf(s.y, end.y)
    // Areas and decoration use the dragged box, moved to its top-left corner, with at least one
    // GRID per side. Example: a drag from (100, 60) to (40, 60) gives left 40, top 60, width 60
    // and height 20.
    val w = abs(end.x - s.x).coerceAtLeast(GRID); val h = abs(end.y - s.y).coerceAtLeast(GRID)
    val sub = drag.kind.substringAfter(':', "")
    // Walls, doors, reception and stairs keep the raw start and end as a segment. Adding a wall
    // moves any older walls list into wallSegments and clears walls, so afterwards only
    // wallSegments holds walls. Any prefix not listed here, DECOR included, becomes a decoration
    // item.
    return when (drag.kind.substringBefore(':')) {
        "WALL" -> cfg.copy(walls = emptyList(), wallSegments = cfg.wallSegments.ifEmpty { cfg.walls } + WallSegmentDto(id, s.x, s.y, end.x, end.y, 6f, "", zone))
        "DOOR" -> cfg.copy(doorSegments = cfg.doorSegments + DoorSegmentDto(id, s.x, s.y, end.x, end.y, zone = zone))
        "RECEPTION" -> cfg.copy(receptionSegments = cfg.receptionSegments + ReceptionSegmentDto(id, s.x, s.y, end.x, end.y, zone = zone))
        "STAIRS" -> cfg.copy(stairSegments = cfg.stairSegments + StairSegmentDto(id, s.x, s.y, end.x, end.y, zone))
        "ZONE" -> cfg.copy(zoneAreas = cfg.zoneAreas + ZoneAreaDto(id, ZoneAreaKind.of(sub).label, ZoneAreaKind.of(sub).name, left, top, w, h, 0, zone))
        else -> cfg.copy(decorItems = cfg.decorItems + DecorItemDto(id, DecorItemKind.of(sub).name, left, top, w, h, 0, "", zone))
    }
}

/** El plano sin el elemento más cercano a [p] (a menos de 16 dp), o null si no hay ninguno. */
internal fun erase(cfg: FloorConfig, p: Offset): FloorConfig? {
    // Projects p onto the segment, clamps the projection to the segment's ends and tests the
    // distance. Example: segment (0, 0) to (100, 0) with p at (50, 10) gives t 0.5, nearest point
    // (50, 0) and distance 10, which is a hit. A zero-length segment is measured from its start.
    fun nearSeg(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val dx = x2 - x1; val dy = y2 - y1
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0f) 0f else (((p.x - x1) * dx + (p.y - y1) * dy) / len2).coerceIn(0f, 1f)
        return hypot(p.x - (x1 + t * dx), p.y - (y1 + t * dy)) < 16f
    }
    // Both edges of the box count as inside.
    fun inside(x: Float, y: Float, w: Float, h: Float) = p.x in x..(x + w) && p.y in y..(y + h)
    val walls = cfg.wallSegments.ifEmpty { cfg.walls }
    // Each tap removes one element at most, tried in this order: walls, doors, reception, stairs,
    // decoration, areas. Walls read from the older list are written back into wallSegments, as in
    // addElement.
    walls.firstOrNull { nearSeg(it.x1, it.y1, it.x2, it.y2) }?.let { w -> return cfg.copy(walls = emptyList(), wallSegments = walls - w) }
    cfg.doorSegments.firstOrNull { nearSeg(it.x1, it.y1, it.x2, it.y2) }?.let { return cfg.copy(doorSegments = cfg.doorSegments - it) }
    cfg.receptionSegments.firstOrNull { nearSeg(it.x1, it.y1, it.x2, it.y2) }?.let { return cfg.copy(receptionSegments = cfg.receptionSegments - it) }
    // A staircase is hit either inside its box or near its segment.
    cfg.stairSegments.firstOrNull { s -> s.toStair().let { inside(it.left, it.top, it.width, it.height) } || nearSeg(s.x1, s.y1, s.x2, s.y2) }
        ?.let { return cfg.copy(stairSegments = cfg.stairSegments - it) }
    // For decoration and areas the last match, which is the most recently added, is removed.
    cfg.decorItems.lastOrNull { inside(it.x, it.y, it.width, it.height) }?.let { return cfg.copy(decorItems = cfg.decorItems - it) }
    cfg.zoneAreas.lastOrNull { inside(it.x, it.y, it.width, it.height) }?.let { return cfg.copy(zoneAreas = cfg.zoneAreas - it) }
    return null
}

@Composable
private fun FloorDrawing(cfg: FloorConfig, zone: String?, editMode: Boolean, drag: ActiveDrag?, end: Offset) {
    // Paints the plan in plan dp scaled by density. The draw order sets the layering, from grid
    // lines up to the drag preview.
    Canvas(Modifier.fillMaxSize()) {
        val d = density
        fun o(x: Float, y: Float) = Offset(x * d, y * d)
        // Elements without a zone appear under every zone filter.
        fun inZone(z: String) = zone == null || z.isEmpty() || z == zone
        // In edit mode, grid lines every GRID dp cover the whole canvas.
        if (editMode) {
            var gx = 0f
            while (gx < size.width / d) { drawLine(Color(0x11000000), o(gx, 0f), o(gx, size.height / d)); gx += GRID }
            var gy = 0f
            while (gy < size.height / d) { drawLine(Color(0x11000000), o(0f, gy), o(size.width / d, gy)); gy += GRID }
        }
        cfg.zoneAreas.filter { inZone(it.zone) }.forEach { a ->
            val st = zoneAreaStyle(ZoneAreaKind.of(a.kind))
            drawRect(st.fill, o(a.x, a.y), Size(a.width * d, a.height * d))
            drawRect(st.border, o(a.x, a.y), Size(a.width * d, a.height * d), style = androidx.compose.ui.graphics.drawscope.Stroke(2f))
        }
        cfg.wallSegments.ifEmpty { cfg.walls }.filter { inZone(it.zone) }.map { it.toWall() }.forEach { w ->
            drawLine(Color(0xFF4A4A4A), o(w.x1, w.y1), o(w.x2, w.y2), w.thickness * d)
        }
        // Stairs draw their box, at least 4 dp per side, with a tread line every 8 dp from top to
        // bottom.
        cfg.stairSegments.filter { inZone(it.zone) }.map { it.toStair() }.forEach { s ->
            drawRect(Color(0xFF9E9E9E), o(s.left, s.top), Size(s.width.coerceAtLeast(4f) * d, s.height.coerceAtLeast(4f) * d), style = androidx.compose.ui.graphics.drawscope.Stroke(2f))
            var y = s.top
            while (y < s.bottom) { drawLine(Color(0xFF9E9E9E), o(s.left, y), o(s.right, y)); y += 8f }
        }
        cfg.doorSegments.filter { inZone(it.zone) }.forEach { s -> drawLine(Color(0xFF8D6E63), o(s.x1, s.y1), o(s.x2, s.y2), 4f * d) }
        cfg.receptionSegments.filter { inZone(it.zone) }.forEach { s -> drawLine(Color(0xFF285945), o(s.x1, s.y1), o(s.x2, s.y2), 10f * d) }
        cfg.decorItems.filter { inZone(it.zone) }.forEach { it2 ->
            drawRoundRect(Color(0x3336B85A), o(it2.x, it2.y), Size(it2.width * d, it2.height * d), androidx.compose.ui.geometry.CornerRadius(8f * d))
        }
        // For every kind, areas included, the preview is a straight line from the drag start to
        // its current end.
        if (drag != null) drawLine(Color(0xFF378ADD), o(drag.startWorld.x, drag.startWorld.y), o(end.x, end.y), 3f * d)
    }
}

@Composable
private fun TableCard(
    t: CanvasTable,
    order: TableOrder?,
    custom: CustomTableStatus?,
    editMode: Boolean,
    selected: Boolean,
    density: androidx.compose.ui.unit.Density,
    touchSlop: Float,
    onClick: () -> Unit,
    onMoved: (Float, Float) -> Unit,
) {
    val dims = shapeDimensions(t.shape)
    // A table without its own size uses its shape's default.
    val w = t.width?.dp ?: dims.width
    val h = t.height?.dp ?: dims.height
    // The committed position. Its keys reset it whenever the table's stored x or y changes, for
    // example after undo or a server refresh.
    val offsetX = remember(t.id, t.x) { mutableStateOf(t.x) }
    val offsetY = remember(t.id, t.y) { mutableStateOf(t.y) }
    // The live position during a drag, shown instead of the committed one while dragging is true.
    val rawX = remember { mutableFloatStateOf(t.x) }
    val rawY = remember { mutableFloatStateOf(t.y) }
    val dragging = remember { mutableStateOf(false) }
    // Colors come from the custom status when there is one, otherwise from the table status.
    val accent = custom?.let { Color(it.accentColor) } ?: statusColorFor(t.status)
    val bg = Color(custom?.bgColor ?: t.status.defaultBg)
    val x = if (dragging.value) rawX.floatValue else offsetX.value
    val y = if (dragging.value) rawY.floatValue else offsetY.value
    // The input keys restart the handler when the mode, the table or its stored position changes,
    // so the handler never works from an old position.
    Box(
        Modifier.offset(x.dp, y.dp).size(w, h).rotate(t.rotation.toFloat())
            .pointerInput(editMode, t.id, t.x, t.y, onClick) {
                DraggableTableCardInput(
                    editMode, onClick, density, touchSlop, null, 0f, 0f, GRID, onMoved,
                    w.value / 2, w.value, h.value / 2, h.value, offsetX, rawX, offsetY, rawY, dragging,
                ).run { invoke() }
            }
            .testTag("table-${t.name}"),
    ) {
        val chairs = t.chairs ?: TableChairLayout()
        SeatPosition.entries.forEach { side ->
            val n = when (side) { SeatPosition.TOP -> chairs.top; SeatPosition.BOTTOM -> chairs.bottom; SeatPosition.LEFT -> chairs.left; SeatPosition.RIGHT -> chairs.right }
            for (i in 0 until n) {
                // Chairs are spread evenly along a side at fractions (i + 1) / (n + 1). Two chairs
                // on top of a 90 dp table get f 1/3 and 2/3, so cx is 23 and 53, with the -7
                // centering each 14 dp dot. Left and right chairs sit at -8 and width - 6, so they
                // stick out past the edges.
                val f = (i + 1f) / (n + 1f)
                val cx = when (side) { SeatPosition.LEFT -> -8f; SeatPosition.RIGHT -> w.value - 6f; else -> w.value * f - 7f }
                val cy = when (side) { SeatPosition.TOP -> -8f; SeatPosition.BOTTOM -> h.value - 6f; else -> h.value * f - 7f }
                Box(Modifier.offset(cx.dp, cy.dp).size(14.dp).background(accent.copy(alpha = 0.55f), CircleShape))
            }
        }
        // The table body is inset 6 dp, so chairs at the edges show around it.
        Surface(
            Modifier.fillMaxSize().padding(6.dp),
            shape = if (t.shape == TableShape.ROUND) CircleShape else RoundedCornerShape(10.dp),
            color = bg,
            border = BorderStroke(if (selected) 3.dp else 2.dp, if (selected) AppColors.accent else accent),
        ) {
            Column(Modifier.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Text(t.name, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFF16212B), maxLines = 1)
                Text(custom?.label ?: t.status.label, fontSize = 9.sp, color = accent, maxLines = 1)
                // Elapsed time and subtotal appear only for a non-empty order.
                if (order != null && !order.isEmpty) {
                    Text(formatElapsed(order.openedAt), fontSize = 9.sp, color = Color(0xFFE2A93B), maxLines = 1)
                    Text(formatCLP(order.subtotalCents), fontSize = 9.sp, color = Color(0xFF16212B), maxLines = 1)
                }
                // The link icon marks a table merged into another; the group root shows none.
                if (t.mergedIntoId != null) Icon(Icons.Default.Link, "Agrupada", Modifier.size(12.dp), tint = Color(0xFF7C3AED))
            }
        }
    }
}

/**
 * Every edit goes through callbacks. In TableMapScreen, onPreset and onChairs are saved at once,
 * while onChange stays local until Guardar mesa.
 */
@Composable
private fun TableEditorPanel(
    t: CanvasTable,
    zones: List<String>,
    saving: Boolean,
    onChange: (CanvasTable) -> Unit,
    onPreset: (TableModelPreset) -> Unit,
    onChairs: (TableChairLayout) -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(Modifier.width(260.dp).fillMaxSize().padding(start = 8.dp), shape = RoundedCornerShape(12.dp), color = Color.White, border = BorderStroke(1.dp, AppColors.border)) {
        Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Editar mesa", fontWeight = FontWeight.Bold)
            OutlinedTextField(t.name, { onChange(t.copy(name = it)) }, label = { Text("Nombre") }, singleLine = true)
            // Input that is not a whole number is ignored, so the table keeps its last valid
            // capacity.
            OutlinedTextField(t.capacity.toString(), { v -> v.toIntOrNull()?.let { onChange(t.copy(capacity = it)) } }, label = { Text("Capacidad") }, singleLine = true)
            // Starts in preset mode only when the width and height equal those of some preset; a
            // table with no stored size starts in custom mode.
            val sizeMode = remember(t.id) { mutableStateOf(if (tableModelPresets.any { it.width == t.width && it.height == t.height }) SizeMode.PRESET else SizeMode.CUSTOM) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(sizeMode.value == SizeMode.PRESET, { sizeMode.value = SizeMode.PRESET }, { Text("Modelo", fontSize = 12.sp) })
                FilterChip(sizeMode.value == SizeMode.CUSTOM, { sizeMode.value = SizeMode.CUSTOM }, { Text("Medida libre", fontSize = 12.sp) })
            }
            // Picking a preset applies shape, size, capacity and chairs in one step.
            if (sizeMode.value == SizeMode.PRESET) tableModelPresets.forEach { p -> TextButton({ onPreset(p) }) { Text("${p.label} · ${p.recommendedCapacity} pers.", fontSize = 12.sp) } }
            else {
                val dims = shapeDimensions(t.shape)
                // A custom size starts from the shape's default when the table has none.
                NumberField(t.width ?: dims.width.value.toInt(), 30..600, { Text("Ancho") }, Modifier) { onChange(t.copy(width = it)) }
                NumberField(t.height ?: dims.height.value.toInt(), 30..600, { Text("Alto") }, Modifier) { onChange(t.copy(height = it)) }
            }
            Text("Sillas", fontSize = 12.sp, color = AppColors.textSecondary)
            val c = t.chairs ?: TableChairLayout()
            // The list order top, bottom, left, right gives the side index that chairSide expects.
            listOf("Arriba" to c.top, "Abajo" to c.bottom, "Izquierda" to c.left, "Derecha" to c.right).forEachIndexed { i, (label, n) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), fontSize = 12.sp)
                    // Chair counts never go below 0.
                    TextButton({ onChairs(chairSide(c, i, (n - 1).coerceAtLeast(0))) }) { Text("−") }
                    Text("$n")
                    TextButton({ onChairs(chairSide(c, i, n + 1)) }) { Text("+") }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Rotación ${t.rotation}°", Modifier.weight(1f), fontSize = 12.sp)
                // Rotation steps by 90 degrees and wraps at 360.
                TextButton({ onChange(t.copy(rotation = (t.rotation + 90) % 360)) }) { Text("Girar") }
            }
            if (zones.isNotEmpty()) {
                Text("Zona", fontSize = 12.sp, color = AppColors.textSecondary)
                zones.forEach { z -> FilterChip(t.zone == z, { onChange(t.copy(zone = z)) }, { Text(z) }) }
            }
            Button(onSave, enabled = !saving, modifier = Modifier.fillMaxWidth()) { Text("Guardar mesa") }
            OutlinedButton(onDelete, Modifier.fillMaxWidth()) { Text("Eliminar mesa", color = Color(0xFFE53935)) }
            TextButton(onClose) { Text("Cerrar") }
        }
    }
}

/**
 * Index 0 to 3 picks top, bottom, left or right; any other index also sets right.
 */
private fun chairSide(c: TableChairLayout, side: Int, n: Int) = when (side) {
    0 -> c.copy(top = n); 1 -> c.copy(bottom = n); 2 -> c.copy(left = n); else -> c.copy(right = n)
}

/** Productos preparados (van a cocina) e inventario para sumar al pedido de la mesa. */
@Composable
private fun AddProductDialog(bootstrap: ErpBootstrap, onDismiss: () -> Unit, onAdd: (TableOrderItem) -> Unit) {
    val query = remember { mutableStateOf("") }
    // Built once per bootstrap. Active prepared products are tagged prepared, with a status test
    // that ignores case; active inventory items follow, tagged inventory, with an exact test. A
    // blank status counts as active. TableMapScreen uses the source tag to merge repeated lines.
    val options = remember(bootstrap) {
        bootstrap.preparedProducts.filter { it.status.isBlank() || it.status.equals("ACTIVE", true) }
            .map { TableOrderItem(productId = it.id, name = it.name, priceCents = it.salePriceCents, source = "prepared") } +
            bootstrap.overview.inventorySnapshot.filter { it.status.isBlank() || it.status == "ACTIVE" }
                .map { TableOrderItem(productId = it.id, name = it.name, priceCents = it.priceCents, source = "inventory") }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Agregar producto") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(query.value, { query.value = it }, placeholder = { Text("Buscar...") }, singleLine = true)
                // Names are matched against the trimmed query, ignoring case, so an empty query
                // shows everything.
                val shown = options.filter { it.name.contains(query.value.trim(), ignoreCase = true) }
                if (shown.isEmpty()) Text("No hay productos.", color = AppColors.textSecondary)
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // A tap adds one item and keeps the dialog open for more; Listo closes it.
                    items(shown) { item ->
                        Row(
                            Modifier.fillMaxWidth().clickable { onAdd(item) }.padding(vertical = 8.dp).testTag("add-${item.name}"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(item.name, Modifier.weight(1f))
                            Text(if (item.source == "prepared") "Cocina" else "", fontSize = 11.sp, color = Color(0xFFE65100))
                            Text("  " + formatCLP(item.priceCents), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Listo") } },
    )
}
