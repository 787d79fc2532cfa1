/*
 * Provides a label editor. Elements measured in millimetres are placed on a scaled canvas, edited,
 * printed as TSPL and saved as profiles on the server. Every edit works on one SnapshotStateList
 * of mutable StickerElement objects, which the screen, the canvas and the drag handler all share.
 * Structural changes call pushUndoSnapshot first, so undoSticker can restore the previous list.
 * toData and toElement convert between those elements and the StickerElementData stored in a
 * profile, and NumberField keeps typed integers inside a range. StickerCanvas turns millimetres
 * into dp using the zoom, and passes pixels per millimetre to the drag handler.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Tinta y gris del editor de etiquetas. */
internal val stkInk = Color(0xFF16212B)
internal val stkMuted = Color(0xFF7A8794)

/** Tamaños de etiqueta ofrecidos (mm). */
internal val STICKER_PRESETS = listOf(
    LabelPreset(40, 30, "40×30"),
    LabelPreset(50, 30, "50×30"),
    LabelPreset(58, 40, "58×40"),
    LabelPreset(100, 150, "100×150"),
)

/** Guarda el estado de todos los elementos antes de un cambio, para poder deshacerlo. */
internal fun pushUndoSnapshot(undoStack: SnapshotStateList<List<ElementSnapshot>>, elements: List<StickerElement>) {
    // Fields are copied into plain snapshots because the screen changes text and fontSize on the
    // live elements in place. Keeping references would let later edits rewrite the history.
    undoStack.add(elements.map { ElementSnapshot(it.id, it.type, it.text, it.x, it.y, it.fontSize, it.width, it.height, it.showText) })
}

/** Vuelve al último estado guardado; sin historial no hace nada. */
internal fun undoSticker(undoStack: SnapshotStateList<List<ElementSnapshot>>, elements: SnapshotStateList<StickerElement>) {
    // With an empty stack this returns and leaves the elements untouched.
    val last = undoStack.removeLastOrNull() ?: return
    elements.clear()
    // The elements are rebuilt as new objects with the saved ids. The restored list shares nothing
    // with the stack, and keys by id still match.
    elements.addAll(last.map { StickerElement(it.id, it.type, it.text, it.x, it.y, it.fontSize, it.width, it.height, it.showText) })
}

/**
 * The enum name is stored as type and again in lowercase as label. Float coordinates and sizes are
 * widened to Double for the profile.
 */
internal fun StickerElement.toData() = StickerElementData(
    type = type.name, label = type.name.lowercase(), value = text,
    x = x.toDouble(), y = y.toDouble(), width = width.toDouble(), height = height.toDouble(),
    fontSize = fontSize, visible = showText,
)

/**
 * The type is matched after uppercasing, so "price" and "PRICE" both parse. An unknown name
 * becomes TEXT instead of throwing. The id comes from the caller; the profile loader assigns 1..n
 * by position.
 */
internal fun StickerElementData.toElement(id: Int) = StickerElement(
    id = id,
    type = runCatching { StickerElementType.valueOf(type.uppercase()) }.getOrDefault(StickerElementType.TEXT),
    text = value, x = x.toFloat(), y = y.toFloat(), fontSize = fontSize,
    width = width.toFloat(), height = height.toFloat(), showText = visible,
)

/** Elemento nuevo de un tipo, con tamaño en mm acorde a su contenido. */
private fun newElement(id: Int, type: StickerElementType) = when (type) {
    // The arguments are id, type, text, x, y in mm, font size, width and height in mm. The Y
    // values 2, 9 and 16 stack name, price and barcode top to bottom without overlapping.
    StickerElementType.NAME -> StickerElement(id, type, "Producto", 2f, 2f, 24, 30f, 5f)
    StickerElementType.PRICE -> StickerElement(id, type, "$0", 2f, 9f, 28, 20f, 6f)
    StickerElementType.BARCODE -> StickerElement(id, type, "7801234567890", 2f, 16f, 20, 30f, 10f)
    // TEXT uses the same origin as NAME, so a new text element lands over the name if both exist.
    StickerElementType.TEXT -> StickerElement(id, type, "Texto", 2f, 2f, 16, 20f, 4f)
}

/**
 * These are labels for buttons and headers. The `when` above has no else branch, so the enum has
 * exactly these four entries and every lookup finds a label.
 */
private val typeLabels = mapOf(
    StickerElementType.NAME to "Nombre",
    StickerElementType.PRICE to "Precio",
    StickerElementType.BARCODE to "Código",
    StickerElementType.TEXT to "Texto",
)

/**
 * Campo de un número entero: lo tecleado se muestra tal cual mientras vale lo guardado, y lo guardado
 * queda dentro de [range]; al salir del campo muestra el valor tomado.
 */
@Composable
internal fun NumberField(value: Int, range: IntRange, label: @Composable () -> Unit, modifier: Modifier, onValue: (Int) -> Unit) {
    // This holds the raw text last typed together with the integer it produced.
    val typed = remember { mutableStateOf<Pair<String, Int>?>(null) }
    // The raw text is shown only while the caller's value still equals the parsed result; a change
    // from elsewhere, such as a preset chip, shows the new value instead. With range 10..200,
    // typing "5" stores 10 but still shows "5". Empty or non-numeric input keeps the current
    // value.
    OutlinedTextField(
        typed.value?.takeIf { it.second == value }?.first ?: value.toString(),
        { v -> val n = v.toIntOrNull()?.coerceIn(range) ?: value; typed.value = v to n; onValue(n) },
        label = label, singleLine = true, modifier = modifier.onFocusChanged { if (!it.isFocused) typed.value = null },
    )
}

/** Editor de etiquetas: diseño con arrastre y guías, perfiles guardados en el servidor e impresión TSPL. */
@Composable
fun StickerEditorScreen(apiBaseUrl: String, bootstrap: ErpBootstrap, businessId: String) {
    val elements = remember { mutableStateListOf<StickerElement>() }
    val selectedIdState = remember { mutableStateOf<Int?>(null) }
    val undoStack = remember { mutableStateListOf<List<ElementSnapshot>>() }
    val activeGuidesState = remember { mutableStateOf<GuideLines?>(null) }
    val snapEnabledState = remember { mutableStateOf(true) }
    // The initial width comes from the sticker print settings, rounded and clamped to 20..200 mm.
    // The height always starts at 30 mm.
    val labelWidthMmState = remember { mutableStateOf(PrintSettings.sticker.widthMm.roundToInt().coerceIn(20, 200)) }
    val labelHeightMmState = remember { mutableStateOf(30) }
    // zoom is measured in dp per millimetre, so at 6 a 50 mm label is drawn 300 dp wide.
    val zoom = remember { mutableStateOf(6f) }
    // This 1 mm grid step is used for snapping and is also saved as a profile's gridSize.
    val snapStepMm = 1f
    val search = remember { mutableStateOf("") }
    val profileName = remember { mutableStateOf("") }
    val stickerProfiles = remember { mutableStateOf(listOf<StickerProfileData>()) }
    val toast = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The next id is one above the current maximum, or 1 when the list is empty. Ids stay unique
    // among the current elements, but the id of a deleted top element can be handed out again.
    val nextId = { (elements.maxOfOrNull { it.id } ?: 0) + 1 }

    // Profiles reload whenever businessId changes. On failure the list becomes empty and the error
    // goes to the toast.
    LaunchedEffect(businessId) {
        stickerProfiles.value = runCatching {
            ErpApi.loadStickerProfiles(apiBaseUrl, bootstrap.login.accessToken, businessId)
        }.getOrElse { toast.value = "Error: ${it.message}"; emptyList() }
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Perfiles de etiquetas", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
        // The toast colour depends only on the "Error" prefix, so every failure message is written
        // to start with it.
        toast.value?.let { Text(it, color = if (it.startsWith("Error")) AppColors.danger else AppColors.success) }

        // Tamaño
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberField(labelWidthMmState.value, 10..200, widthLabel, Modifier.width(110.dp)) { labelWidthMmState.value = it }
            NumberField(labelHeightMmState.value, 10..300, heightLabel, Modifier.width(110.dp)) { labelHeightMmState.value = it }
            // A chip is shown as selected only when both dimensions match its preset. Clicking one
            // sets both through the state, which NumberField then reflects.
            STICKER_PRESETS.forEach { p ->
                FilterChip(
                    selected = labelWidthMmState.value == p.w && labelHeightMmState.value == p.h,
                    onClick = { labelWidthMmState.value = p.w; labelHeightMmState.value = p.h },
                    label = { Text(p.label) },
                )
            }
        }

        // Herramientas
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one add button per element type. The snapshot is taken before adding, so
            // one undo removes the new element, and the new element becomes selected.
            StickerElementType.entries.forEach { t ->
                OutlinedButton(onClick = {
                    pushUndoSnapshot(undoStack, elements)
                    val el = newElement(nextId(), t)
                    elements.add(el)
                    selectedIdState.value = el.id
                }) { Text("+ ${typeLabels[t]}") }
            }
            // Zoom moves in steps of 1 dp per mm and stays within 2..14.
            IconButton(onClick = { zoom.value = (zoom.value - 1f).coerceAtLeast(2f) }, content = zoomOutIcon)
            IconButton(onClick = { zoom.value = (zoom.value + 1f).coerceAtMost(14f) }, content = zoomInIcon)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(snapEnabledState.value, { snapEnabledState.value = it })
                Text("Ajustar a la grilla", fontSize = 12.sp)
            }
            TextButton(onClick = { undoSticker(undoStack, elements) }, enabled = undoStack.isNotEmpty()) { Text("Deshacer") }
            // Removing filters by the selected id and clears the selection. It pushes a snapshot
            // first, so the removal can be undone.
            TextButton(
                onClick = {
                    pushUndoSnapshot(undoStack, elements)
                    elements.removeAll { it.id == selectedIdState.value }
                    selectedIdState.value = null
                },
                enabled = selectedIdState.value != null,
            ) { Text("Quitar") }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            StickerCanvas(
                elements, selectedIdState, undoStack, activeGuidesState, zoom.value, snapStepMm,
                snapEnabledState, labelWidthMmState, labelHeightMmState,
            )
            Column(Modifier.width(300.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selection is looked up again on each recomposition. An id whose element no
                // longer exists gives null and shows the hint text instead.
                val sel = elements.firstOrNull { it.id == selectedIdState.value }
                if (sel != null) {
                    Text(typeLabels[sel.type].orEmpty(), fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
                    OutlinedTextField(sel.text, { sel.text = it }, label = contentLabel, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("sticker-content"))
                    // Keying by id resets NumberField's remembered raw text whenever a different
                    // element is selected, so digits typed for one element never appear on
                    // another.
                    key(sel.id) {
                        NumberField(sel.fontSize, 6..72, { Text("Tamaño de letra", fontSize = 11.sp) }, Modifier.fillMaxWidth()) { sel.fontSize = it }
                    }
                    Text("x ${"%.1f".format(sel.x)} mm · y ${"%.1f".format(sel.y)} mm", fontSize = 12.sp, color = stkMuted)
                } else {
                    Text("Selecciona o arrastra un elemento.", color = stkMuted, fontSize = 12.sp)
                }
                // Producto: rellena nombre, precio y código de barras
                OutlinedTextField(
                    search.value, { search.value = it }, placeholder = searchPlaceholderText, leadingIcon = searchIcon,
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // The name match ignores case; the barcode match is a case-sensitive substring.
                // Only the first five matches are listed.
                if (search.value.isNotBlank()) {
                    bootstrap.overview.inventorySnapshot
                        .filter { it.name.contains(search.value, true) || it.barcode.contains(search.value) }
                        .take(5)
                        .forEach { item ->
                            Text(
                                "${item.name} · ${formatCurrency(item.priceCents)}",
                                Modifier.fillMaxWidth().clickable {
                                    // One snapshot covers all three fills, so a single undo
                                    // reverts the whole product fill.
                                    pushUndoSnapshot(undoStack, elements)
                                    for (t in listOf(StickerElementType.NAME, StickerElementType.PRICE, StickerElementType.BARCODE)) {
                                        val value = when (t) {
                                            StickerElementType.NAME -> item.name
                                            StickerElementType.PRICE -> formatCurrency(item.priceCents)
                                            else -> item.barcode
                                        }
                                        // The first existing element of each type is reused, and
                                        // one is created only if none exists. nextId is read again
                                        // after each add, so new elements get distinct ids.
                                        val el = elements.firstOrNull { it.type == t } ?: newElement(nextId(), t).also { elements.add(it) }
                                        el.text = value
                                    }
                                    // Clearing the search hides the result list once a product has
                                    // been applied.
                                    search.value = ""
                                }.padding(6.dp),
                                fontSize = 13.sp, color = AppColors.textPrimary,
                            )
                        }
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(profileName.value, { profileName.value = it }, label = { Text("Nombre del perfil", fontSize = 11.sp) }, singleLine = true)
            // A blank profile name becomes "Etiqueta W×H" from the current size, for example
            // "Etiqueta 50×30".
            Button(
                onClick = {
                    val profile = StickerProfileData(
                        name = profileName.value.ifBlank { "Etiqueta ${labelWidthMmState.value}×${labelHeightMmState.value}" },
                        widthMm = labelWidthMmState.value, heightMm = labelHeightMmState.value,
                        gridSize = snapStepMm.roundToInt(), elements = elements.map { it.toData() },
                    )
                    scope.launch { saveStickerProfile(apiBaseUrl, bootstrap, businessId, profile, stickerProfiles, toast) }
                },
                enabled = elements.isNotEmpty(),
            ) { Text("Guardar perfil") }
            Button(onClick = {
                scope.launch {
                    // The TSPL is built from the live elements and the current label size in mm.
                    // The printSticker result only chooses the toast text.
                    val ok = PrintJobs.printSticker(TsplPrinter.formatStickerFromElements(elements, labelWidthMmState.value, labelHeightMmState.value))
                    toast.value = if (ok) "Etiqueta enviada a la impresora" else "Error: no se pudo imprimir la etiqueta"
                }
            }, enabled = elements.isNotEmpty()) { Text("Imprimir") }
        }

        Text("Perfiles guardados", fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
        if (stickerProfiles.value.isEmpty()) Text("Aún no hay perfiles.", color = stkMuted, fontSize = 12.sp)
        stickerProfiles.value.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${p.name} (${p.widthMm}×${p.heightMm} mm, ${p.elements.size} elementos)", color = AppColors.textPrimary, modifier = Modifier.width(360.dp))
                // Loading replaces the elements with ids 1..n by position and takes over the
                // profile's size and name. The undo snapshot holds only elements, so undo does not
                // restore the previous size or name.
                TextButton(onClick = {
                    pushUndoSnapshot(undoStack, elements)
                    elements.clear()
                    p.elements.forEachIndexed { i, d -> elements.add(d.toElement(i + 1)) }
                    labelWidthMmState.value = p.widthMm
                    labelHeightMmState.value = p.heightMm
                    profileName.value = p.name
                    selectedIdState.value = null
                }) { Text("Cargar") }
                // Deleting uses the profile id; the list and the toast are handed to
                // deleteStickerProfile to update.
                TextButton(onClick = {
                    scope.launch { deleteStickerProfile(apiBaseUrl, bootstrap, businessId, p.id, stickerProfiles, toast) }
                }) { Text("Eliminar", color = AppColors.danger) }
            }
        }
    }
}

/** Área de la etiqueta a escala: cada elemento se arrastra con ajuste a la grilla y guías de centro. */
@Composable
private fun StickerCanvas(
    elements: SnapshotStateList<StickerElement>,
    selectedIdState: MutableState<Int?>,
    undoStack: SnapshotStateList<List<ElementSnapshot>>,
    activeGuidesState: MutableState<GuideLines?>,
    scale: Float,
    snapStepMm: Float,
    snapEnabledState: MutableState<Boolean>,
    labelWidthMmState: MutableState<Int>,
    labelHeightMmState: MutableState<Int>,
) {
    val w = labelWidthMmState.value
    val h = labelHeightMmState.value
    // The canvas is laid out in dp; the drag handler works in pointer pixels.
    val pxPerMm = scale * LocalDensity.current.density
    // The box is sized in dp as mm times scale. A 50×30 mm label at zoom 6 is 300×180 dp; at
    // density 2 the drag handler gets 12 px per mm.
    Box(Modifier.size((w * scale).dp, (h * scale).dp).background(Color.White).border(1.dp, stkMuted).testTag("sticker-canvas")) {
        val guides = activeGuidesState.value
        // A red vertical line at half the width marks the centre guide whenever the guide state
        // has vCenter set.
        if (guides?.vCenter == true) Box(Modifier.offset((w * scale / 2).dp, 0.dp).width(1.dp).fillMaxHeight().background(Color(0xFFE53935)))
        // A red horizontal line at half the height marks the centre guide whenever hCenter is set.
        if (guides?.hCenter == true) Box(Modifier.offset(0.dp, (h * scale / 2).dp).fillMaxWidth().size(width = (w * scale).dp, height = 1.dp).background(Color(0xFFE53935)))
        for (el in elements) {
            // Keying by id keeps each element's composition and pointer handling tied to that
            // element when the list is reordered or shrinks.
            key(el.id) {
                val selected = selectedIdState.value == el.id
                // The position and size in mm are scaled into dp the same way as the label box, so
                // elements line up with its edges.
                Box(
                    Modifier.offset((el.x * scale).dp, (el.y * scale).dp)
                        .size((el.width * scale).dp, (el.height * scale).dp)
                        .border(1.dp, if (selected) AppColors.accent else Color(0x33000000))
                        .clickable { selectedIdState.value = el.id }
                        .pointerInput(el, pxPerMm, StickerDragHandler(
                            el, selectedIdState, undoStack, elements, activeGuidesState, pxPerMm, snapStepMm,
                            snapEnabledState, labelWidthMmState, labelHeightMmState,
                        ))
                        .testTag("sticker-el-${el.id}"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Barcodes are shown as placeholder bars, with the digits added only when
                    // showText is true.
                    val text = if (el.type == StickerElementType.BARCODE) "▌▍▌▌▍ ${if (el.showText) el.text else ""}" else el.text
                    // Text scales with the zoom and matches fontSize in sp at zoom 12. At the
                    // default zoom of 6, a size 24 name is drawn at 12 sp.
                    Text(text, color = stkInk, fontSize = (el.fontSize * scale / 12f).sp, maxLines = 1)
                }
            }
        }
    }
}
