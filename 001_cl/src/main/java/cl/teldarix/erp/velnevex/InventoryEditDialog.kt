/*
 * Edits one inventory product in a dialog. Text states are seeded from the item, and the form
 * covers the product's fields, an image upload, an absolute stock value and a relative quantity
 * change with a note. On save, inventoryEditUpdates reduces the form to the fields that differ
 * from the item, plus any typed stock. Those are sent with updateInventoryItem, and then the
 * quantity change is sent with adjustInventory. If isOfflineFailure accepts the error, the parts
 * not yet sent are queued and the dialog closes; any other error is shown in the dialog. Prices
 * are shown as amounts but sent as cents.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cl.teldarix.erp.core.ui.theme.AppColors
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.launch

private typealias EditSlots = InventoryEditDialogSlots

/**
 * Whole amounts lose their decimals and the rest keep two: 1500 gives "15", 1550 gives "15.50" and
 * -150 gives "-1.50". toPlainString avoids exponent notation.
 */
private fun centsToText(cents: Long): String =
    if (cents % 100L == 0L) (cents / 100L).toString() else BigDecimal.valueOf(cents, 2).toPlainString()

/**
 * A comma is accepted as the decimal separator and the result is rounded half up to whole cents:
 * "15,505" becomes 1550.5 and then "1551". Blank or unparseable text gives "", which
 * inventoryEditUpdates drops, so a bad price leaves the stored price unchanged.
 */
private fun textToCents(text: String): String =
    text.trim().replace(',', '.').toBigDecimalOrNull()?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.toLong()?.toString() ?: ""

@Composable
private fun EditField(state: MutableState<String>, label: @Composable () -> Unit, modifier: Modifier = Modifier,
                      prefix: (@Composable () -> Unit)? = null, placeholder: (@Composable () -> Unit)? = null) {
    // Each keystroke writes straight into the state, so the save handler reads the current text
    // from the states themselves.
    OutlinedTextField(state.value, { state.value = it }, label = label, prefix = prefix, placeholder = placeholder,
        singleLine = true, colors = formFieldColors(), modifier = modifier)
}

/** Campos de [item] que cambiaron en el formulario, como los pide updateInventoryItem (texto). */
internal fun inventoryEditUpdates(item: InventoryItemSummary, fields: Map<String, String>): Map<String, String> {
    // The item's values are rendered in the same text form the form produces: cents as a plain
    // integer string and minimumStock through the same formatQty call used to seed the field.
    // Untouched fields therefore compare equal.
    val original = mapOf(
        "name" to item.name, "barcode" to item.barcode, "sku" to item.sku, "category" to item.category,
        "priceCents" to item.priceCents.toString(), "costCents" to item.costCents.toString(), "unit" to item.unit,
        "weightUnit" to item.weightUnit, "minimumStock" to formatQty(item.minimumStock, true),
    )
    // Only non-blank values that differ from the original are kept, so clearing a field leaves it
    // unchanged. "stock" has no original, so it is kept whenever it is non-blank. The added map
    // replaces its raw text with the dotted form, because the right-hand map wins in Map plus.
    // Example: name unchanged, priceCents "1200" against 1000, stock "3,5" gives {priceCents=1200,
    // stock=3.5}.
    return fields.filter { (key, value) -> value.isNotBlank() && value != original[key] } +
        (fields["stock"]?.takeIf { it.isNotBlank() }?.let { mapOf("stock" to it.replace(',', '.')) } ?: emptyMap())
}

/** Edición de un producto: datos, imagen, stock fijo, ajuste rápido con nota. */
@Composable
internal fun InventoryEditDialog(
    item: InventoryItemSummary,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Save and image-upload coroutines run in this scope, which is tied to the dialog's place in
    // the composition.
    val scope = rememberCoroutineScope()
    // Each field state is seeded from item only once, because remember has no key. A different
    // item passed while the dialog stays open does not reset the fields.
    val editName = remember { mutableStateOf(item.name) }
    val editBarcode = remember { mutableStateOf(item.barcode) }
    val editSku = remember { mutableStateOf(item.sku) }
    val editCategory = remember { mutableStateOf(item.category) }
    // Seeded in display form, so 1990 cents shows as "19.90".
    val editPrice = remember { mutableStateOf(centsToText(item.priceCents.toLong())) }
    val editCost = remember { mutableStateOf(centsToText(item.costCents.toLong())) }
    val editUnit = remember { mutableStateOf(item.unit) }
    val editWeightUnit = remember { mutableStateOf(item.weightUnit) }
    val editMinStock = remember { mutableStateOf(formatQty(item.minimumStock, true)) }
    // Left empty, no stock is sent. Typed text is sent as an absolute stock value.
    val setStock = remember { mutableStateOf("") }
    val qtyDelta = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val imageUploading = remember { mutableStateOf(false) }
    val localImagePath = remember { mutableStateOf<String?>(null) }
    val saveMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Recomputed on every recomposition. A leading "+" is stripped, so "+5" gives 5 and "-3" gives
    // -3. Text that is not a whole number, such as "1.5" or "abc", gives 0, which means no
    // adjustment is sent.
    val delta = qtyDelta.value.trim().removePrefix("+").toLongOrNull() ?: 0L
    // The content unit is matched case-insensitively against "ml" and "l". The unit row below
    // checks isGranel first, so a weighed product shows weight labels even with a volume content
    // unit.
    val volume = item.contentUnit.lowercase() in setOf("ml", "l")

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.width(620.dp).heightIn(max = 760.dp), shape = RoundedCornerShape(16.dp), color = formCardBg) {
            Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Editar producto", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = EditSlots.closeIcon)
                }
                // Clicks are disabled while the flag is up, so this box cannot start a second
                // upload. The flag is raised before the call. The states for the current barcode,
                // SKU, name, category and the messages are passed to uploadInventoryImage, and
                // onRefresh runs only if that call returns.
                Box(Modifier.size(110.dp).clip(RoundedCornerShape(12.dp)).background(AppColors.surfaceAlt).testTag("edit-image").clickable(enabled = !imageUploading.value) {
                    scope.launch {
                        imageUploading.value = true
                        uploadInventoryImage(apiBaseUrl, accessToken, item, businessId, editBarcode, editSku, editName, editCategory,
                            imageUploading, localImagePath, saveMessage, errorMessage)
                        onRefresh()
                    }
                }) {
                    // A freshly uploaded local path takes the place of the item's imageUrl for the
                    // preview. A blank result shows the add-photo placeholder.
                    val image = resolveProductImageUrl(item.copy(imageUrl = localImagePath.value ?: item.imageUrl), apiBaseUrl)
                    if (image.isBlank()) EditSlots.addPhotoPlaceholder()
                    else ProductImagePreview(image, item.name, Modifier.size(110.dp))
                    if (imageUploading.value) CircularProgressIndicator(Modifier.align(Alignment.Center).size(28.dp))
                    Box(Modifier.align(Alignment.BottomEnd).padding(4.dp).background(Color(0x99000000), CircleShape)) {
                        EditSlots.changePhotoIcon()
                    }
                }
                EditField(editName, EditSlots.nameLabel, Modifier.testTag("edit-name"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    EditField(editCategory, EditSlots.categoryLabel, Modifier.weight(1f))
                    EditField(editSku, EditSlots.skuLabel, Modifier.weight(1f))
                }
                EditField(editBarcode, EditSlots.barcodeLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    EditField(editPrice, EditSlots.priceLabel, Modifier.weight(1f).testTag("edit-price"), EditSlots.pricePrefix)
                    EditField(editCost, EditSlots.costLabel, Modifier.weight(1f), EditSlots.costPrefix)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Weighed and volume products both edit weightUnit as their base unit and unit
                    // as the display unit. Any other product edits only unit and the minimum
                    // stock.
                    when {
                        item.isGranel -> {
                            EditField(editWeightUnit, EditSlots.weightUnitLabel, Modifier.weight(1f))
                            EditField(editUnit, EditSlots.weightShowAsLabel, Modifier.weight(1f), placeholder = EditSlots.weightShowAsHint)
                            EditField(editMinStock, EditSlots.minStockLabel, Modifier.weight(1f))
                        }
                        volume -> {
                            EditField(editWeightUnit, EditSlots.volumeUnitLabel, Modifier.weight(1f))
                            EditField(editUnit, EditSlots.volumeShowAsLabel, Modifier.weight(1f), placeholder = EditSlots.volumeShowAsHint)
                            EditField(editMinStock, EditSlots.minStockLabel, Modifier.weight(1f))
                        }
                        else -> {
                            EditField(editUnit, EditSlots.unitLabel, Modifier.weight(1f))
                            EditField(editMinStock, EditSlots.unitMinStockLabel, Modifier.weight(1f))
                        }
                    }
                }
                Text("Stock actual: ${formatQty(item.stock, item.isGranel)}", color = AppColors.textSecondary)
                EditField(setStock, EditSlots.setStockLabel, Modifier.testTag("edit-set-stock"))
                Box(Modifier.padding(start = 4.dp)) { EditSlots.setStockHint() }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each button adds its step to the parsed delta: starting empty, +10 then -1
                    // gives "10" and then "9". If the text does not parse, delta is 0, so the
                    // count restarts from the step.
                    listOf(-10L, -1L, 1L, 10L).forEach { step ->
                        OutlinedButton(onClick = { qtyDelta.value = (delta + step).toString() }) { Text(if (step > 0) "+$step" else "$step") }
                    }
                    Box(Modifier.weight(1f).clickable { qtyDelta.value = "" }) { EditSlots.clearQuantityText() }
                }
                EditField(qtyDelta, EditSlots.quantityDeltaLabel)
                EditField(note, EditSlots.noteLabel)
                saveMessage.value?.let { Text(it, color = AppColors.success) }
                errorMessage.value?.let { Text(it, color = AppColors.danger) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f))
                    TextButton(onClick = onDismiss, content = EditSlots.cancelText)
                    // Save needs a non-blank name and no save in progress. Texts are trimmed,
                    // prices are converted to cents, a comma in the minimum stock becomes a dot,
                    // and stock is normalized inside inventoryEditUpdates.
                    Button(enabled = !saving.value && editName.value.isNotBlank(), modifier = Modifier.testTag("edit-save"), onClick = {
                        val updates = inventoryEditUpdates(item, mapOf(
                            "name" to editName.value.trim(), "barcode" to editBarcode.value.trim(), "sku" to editSku.value.trim(),
                            "category" to editCategory.value.trim(),
                            "priceCents" to textToCents(editPrice.value),
                            "costCents" to textToCents(editCost.value),
                            "unit" to editUnit.value.trim(), "weightUnit" to editWeightUnit.value.trim(),
                            "minimumStock" to editMinStock.value.trim().replace(',', '.'), "stock" to setStock.value.trim(),
                        ))
                        scope.launch {
                            saving.value = true
                            // Clears the previous attempt's error so that only this attempt's
                            // outcome is shown.
                            errorMessage.value = null
                            // Starts true when nothing changed, so both the update call and its
                            // offline queueing are skipped. It flips to true once the update
                            // succeeds, so a later adjustment failure queues only the adjustment.
                            var updated = updates.isEmpty()
                            try {
                                if (!updated) ErpApi.updateInventoryItem(apiBaseUrl, accessToken, businessId, item.id, updates)
                                updated = true
                                // The absolute stock travels with the field update, and the
                                // relative change is sent after it. The delta is sent as a Double
                                // together with the note.
                                if (delta != 0L) ErpApi.adjustInventory(apiBaseUrl, accessToken, businessId, item.id, delta.toDouble(), note.value)
                                // The dialog closes and the list refreshes only when every call
                                // has succeeded.
                                onDismiss(); onRefresh()
                            } catch (e: Exception) {
                                // The offline path queues only the unsent parts and closes the
                                // dialog without refreshing. The queued edit is labelled with the
                                // current name. Any other error keeps the dialog open and shows
                                // the exception message or a fallback text.
                                if (isOfflineFailure(e)) {
                                    if (!updated) enqueueInventoryEdit(businessId, item.id, updates, "Edición de ${editName.value.trim()} (offline)")
                                    if (delta != 0L) enqueueStockAdjust(businessId, item.id, delta.toDouble(), note.value)
                                    onDismiss()
                                } else errorMessage.value = e.message ?: "No se pudo guardar el producto."
                            }
                            // Reached on success and on caught errors alike, so the Save button is
                            // enabled again.
                            saving.value = false
                        }
                    }) { Text(if (saving.value) "Guardando..." else "Guardar") }
                }
            }
        }
    }
}
