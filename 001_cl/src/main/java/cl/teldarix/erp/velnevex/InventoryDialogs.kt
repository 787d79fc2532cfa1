package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.launch

private typealias Slots = InventoryDialogsSlots

/** Campo de texto del formulario con etiqueta (y prefijo) de [InventoryDialogsSlots]. */
@Composable
private fun RowScope.FormField(
    state: MutableState<String>,
    label: @Composable () -> Unit,
    weight: Float = 1f,
    tag: String = "",
    prefix: (@Composable () -> Unit)? = null,
) {
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it }, label = label, prefix = prefix, singleLine = true,
        colors = formFieldColors(), modifier = Modifier.weight(weight).testTag(tag),
    )
}

/** Alta de producto: datos, precios, stock, packs y cajas, granel, presentaciones, mayoreo, vínculo e imagen. */
@Composable
internal fun AddInventoryItemDialog(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    inventoryItems: List<InventoryItemSummary>,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val s = { v: String -> mutableStateOf(v) }
    val createdItem = remember { mutableStateOf<InventoryItemSummary?>(null) }
    val imageData = remember { s("") }; val imageUrl = remember { s("") }; val localImagePath = remember { s("") }
    val bc = remember { s("") }; val name = remember { s("") }; val brand = remember { s("") }; val cat = remember { s("") }
    val subcategory = remember { s("") }; val description = remember { s("") }; val sku = remember { s("") }
    val price = remember { s("") }; val cost = remember { s("") }; val wholesalePrice = remember { s("") }
    val wholesaleMinQty = remember { s("") }; val stk = remember { s("") }; val minStk = remember { s("") }
    val unit = remember { s("unidad") }; val inventoryKind = remember { s("UNIT") }; val contentUnit = remember { s("unidad") }
    val contentPerUnit = remember { s("") }; val unitsPerPack = remember { s("1") }; val packsPerCase = remember { s("1") }
    val allowsLooseFraction = remember { mutableStateOf(false) }; val isWeighted = remember { mutableStateOf(false) }
    val weightUnit = remember { s("kg") }; val packages = remember { mutableStateOf<List<PackagePresentation>>(emptyList()) }
    val linkedInventoryItemId = remember { s("") }; val linkedItemQuantity = remember { s("1") }
    val saving = remember { mutableStateOf(false) }; val saveErr = remember { mutableStateOf<String?>(null) }
    val imagePicking = remember { mutableStateOf(false) }
    val pkgLabel = remember { s("") }; val pkgQty = remember { s("") }; val pkgBarcode = remember { s("") }; val pkgPrice = remember { s("") }
    val linkMenu = remember { mutableStateOf(false) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.width(720.dp).heightIn(max = 760.dp), shape = RoundedCornerShape(16.dp), color = formCardBg) {
            Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Nuevo producto", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = Slots.closeIcon)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)).background(AppColors.surfaceAlt)) {
                        val model = imageData.value.ifBlank { imageUrl.value }
                        if (model.isNotBlank()) ProductImagePreview(model, "Imagen del producto", Modifier.size(96.dp))
                    }
                    OutlinedButton(enabled = !imagePicking.value, onClick = {
                        scope.launch {
                            imagePicking.value = true
                            pickNewProductImage(imageData, imageUrl, localImagePath, saveErr, imagePicking)
                        }
                    }) { Text(if (imageData.value.isBlank()) "Elegir imagen" else "Cambiar imagen") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FormField(name, Slots.nameLabel, 2f, "add-name"); FormField(brand, Slots.brandLabel)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    FormField(bc, Slots.barcodeLabel, 2f, "add-barcode"); FormField(sku, Slots.skuLabel)
                    TextButton(onClick = {
                        scope.launch {
                            runCatching {
                                ErpApi.generateInventoryBarcode(apiBaseUrl, accessToken, businessId, excludeBarcodes = inventoryItems.map { it.barcode })
                            }.onSuccess { bc.value = it }.onFailure { saveErr.value = it.message ?: "No se pudo generar el código." }
                        }
                    }) { Text("Generar") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FormField(cat, Slots.categoryLabel); FormField(subcategory, Slots.subcategoryLabel)
                }
                Row { FormField(description, Slots.descriptionLabel) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FormField(price, Slots.priceLabel, tag = "add-price", prefix = Slots.pricePrefix)
                    FormField(cost, Slots.costLabel, prefix = Slots.costPrefix)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FormField(stk, { Text("Stock inicial") }, tag = "add-stock"); FormField(minStk, Slots.minStockLabel)
                    FormField(unit, Slots.stockUnitLabel)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = isWeighted.value, onCheckedChange = {
                        isWeighted.value = it
                        inventoryKind.value = if (it) "WEIGHT" else "UNIT"
                    }, modifier = Modifier.testTag("add-weighted"))
                    Text("Se vende por peso (granel)", color = AppColors.textPrimary)
                    if (isWeighted.value) listOf("kg", "g").forEach { u ->
                        FilterChip(selected = weightUnit.value == u, onClick = { weightUnit.value = u }, label = { Text(u) },
                            modifier = Modifier.padding(start = 8.dp))
                    }
                    Checkbox(checked = allowsLooseFraction.value, onCheckedChange = { allowsLooseFraction.value = it })
                    Text("Permite fracción suelta", color = AppColors.textPrimary)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FormField(contentUnit, Slots.contentUnitLabel); FormField(contentPerUnit, { Text("Contenido por unidad") })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FormField(unitsPerPack, Slots.unitsPerPackLabel, tag = "add-upp"); FormField(packsPerCase, Slots.packsPerCaseLabel, tag = "add-ppc")
                }
                Text("Mayoreo", fontWeight = FontWeight.SemiBold, color = AppColors.textSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FormField(wholesalePrice, Slots.wholesalePriceLabel, prefix = Slots.wholesalePricePrefix)
                    FormField(wholesaleMinQty, Slots.wholesaleMinQtyLabel)
                }
                Text("Presentaciones", fontWeight = FontWeight.SemiBold, color = AppColors.textSecondary)
                packages.value.forEachIndexed { i, p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${p.label} · ${formatQty(p.quantity)} u · ${p.barcode} · ${formatCurrency(p.priceCents)}",
                            Modifier.weight(1f), color = AppColors.textPrimary, fontSize = 13.sp)
                        IconButton(onClick = { packages.value = packages.value.filterIndexed { j, _ -> j != i } }) {
                            Icon(Icons.Filled.Delete, "Quitar presentación", tint = AppColors.textSecondary)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    FormField(pkgLabel, { Text("Nombre (ej: caja de 6)") }, 1.5f); FormField(pkgQty, { Text("Unidades") })
                    FormField(pkgBarcode, { Text("Código") }); FormField(pkgPrice, { Text("Precio") })
                    TextButton(enabled = pkgLabel.value.isNotBlank(), onClick = {
                        packages.value = packages.value + PackagePresentation(
                            pkgLabel.value.trim(), pkgQty.value.replace(',', '.').toDoubleOrNull() ?: 1.0,
                            pkgBarcode.value.trim(), pesosToCents(pkgPrice.value),
                        )
                        pkgLabel.value = ""; pkgQty.value = ""; pkgBarcode.value = ""; pkgPrice.value = ""
                    }) { Text("Agregar") }
                }
                Text("Producto vinculado", fontWeight = FontWeight.SemiBold, color = AppColors.textSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(2f)) {
                        OutlinedButton(onClick = { linkMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                            Text(inventoryItems.firstOrNull { it.id == linkedInventoryItemId.value }?.name ?: "Sin vínculo")
                        }
                        DropdownMenu(expanded = linkMenu.value, onDismissRequest = { linkMenu.value = false }) {
                            DropdownMenuItem(text = { Text("Sin vínculo") }, onClick = { linkedInventoryItemId.value = ""; linkMenu.value = false })
                            inventoryItems.forEach { other ->
                                DropdownMenuItem(text = { Text(other.name) }, onClick = { linkedInventoryItemId.value = other.id; linkMenu.value = false })
                            }
                        }
                    }
                    FormField(linkedItemQuantity, { Text("Cantidad vinculada") })
                }
                saveErr.value?.let { Text(it, color = AppColors.danger) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f))
                    TextButton(onClick = onDismiss, content = Slots.cancelText)
                    Button(
                        enabled = name.value.isNotBlank() && !saving.value,
                        modifier = Modifier.testTag("add-save"),
                        onClick = {
                            scope.launch {
                                saving.value = true
                                saveErr.value = null
                                saveNewProduct(
                                    apiBaseUrl, accessToken, businessId, onSaved = { onDismiss(); onRefresh() },
                                    createdItem, imageData, imageUrl, bc, name, brand, cat, subcategory, description, sku,
                                    price, cost, wholesalePrice, wholesaleMinQty, stk, minStk, unit, inventoryKind, contentUnit,
                                    contentPerUnit, unitsPerPack, packsPerCase, allowsLooseFraction, isWeighted, weightUnit,
                                    packages, linkedInventoryItemId, linkedItemQuantity, saving, saveErr,
                                )
                            }
                        },
                    ) { Text(if (saving.value) "Guardando..." else "Guardar producto") }
                }
            }
        }
    }
}

/** Ajuste rápido de stock (+/-) con nota; se registra como movimiento. */
@Composable
internal fun StockAdjustDialog(
    item: InventoryItemSummary,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    stockAdjustItemState: MutableState<InventoryItemSummary?>,
    onRefresh: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val delta = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val amount = delta.value.trim().removePrefix("+").toLongOrNull()
    AlertDialog(
        onDismissRequest = { stockAdjustItemState.value = null },
        title = { Text("Ajustar stock: ${item.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Stock actual: ${formatQty(item.stock, item.isGranel)} ${if (item.isGranel) item.weightUnit else item.unit}", color = AppColors.textSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(-10L, -1L, 1L, 10L).forEach { step ->
                        OutlinedButton(onClick = { delta.value = ((amount ?: 0L) + step).toString() }) { Text(if (step > 0) "+$step" else "$step") }
                    }
                }
                OutlinedTextField(delta.value, { delta.value = it }, label = Slots.adjustmentLabel, singleLine = true,
                    colors = formFieldColors(), modifier = Modifier.testTag("adjust-delta"))
                OutlinedTextField(note.value, { note.value = it }, label = Slots.noteLabel, singleLine = true, colors = formFieldColors())
            }
        },
        confirmButton = {
            Button(enabled = amount != null && amount != 0L && !saving.value, modifier = Modifier.testTag("adjust-save"), onClick = {
                scope.launch {
                    saving.value = true
                    adjustStock(apiBaseUrl, accessToken, businessId, item, amount!!, note, onAdjusted = { stockAdjustItemState.value = null; onRefresh() }, saving)
                }
            }) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = { stockAdjustItemState.value = null }, content = Slots.stockAdjustCancelText) },
    )
}
