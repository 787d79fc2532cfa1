/*
 * Shows the workday screen for one business: opening, closing and shift change of a workday, cash
 * and card reconciliation with inventory counts, staff attendance, and a history of past workdays
 * with a detail panel. WorkdayScreen keeps every input in remembered MutableState values; the
 * `dialog` string picks the open dialog, and the `step` string moves it from one form to the next.
 * Server work runs through the local `run` helper, which sets `loading`, clears `errorMessage` and
 * launches a coroutine. The suspend helpers get those same states and reset them when they finish.
 * Money is typed as whole pesos and multiplied by 100 into cents before any calculation or call.
 * Counted stock is kept as text per item id until countAdjustments turns it into the
 * `pendingAdjustments` list that the open and close submissions send.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.testTag
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import kotlinx.coroutines.launch

/**
 * Title of the card step in the close dialog, shown beside AccountBalanceIcon.
 */
@Composable
private fun LiquidationTitle() {
    Text("Liquidación de la terminal (CLP)")
}

/**
 * Orange bank icon used in the header of the "cuadre" tab and in the card step of the close
 * dialog.
 */
@Composable
private fun AccountBalanceIcon() {
    Icon(
        Icons.Default.AccountBalance,
        null,
        modifier = Modifier
            .padding(10.dp)
            .size(24.dp),
        tint = Color(0xFFE65100)
    )
}

/**
 * Label for the observation field of the cash adjustment dialog, whose text goes into `noteState`.
 */
@Composable
private fun ObservationsLabel() {
    FieldInfoLabel("Observaciones (opcional)", "Comentario del movimiento o cuadre (ej: motivo de una diferencia).")
}

/**
 * Placeholder for the same observation field in the cash adjustment dialog.
 */
@Composable
private fun ObservationsPlaceholder() {
    Text("Ej: cliente pagó menos, devolución...")
}

/**
 * Confirm label in the cash step of the close dialog; the button is enabled only once a counted
 * amount has been typed.
 */
@Composable
private fun RowScope.UseAmountButtonLabel() {
    Text("USAR ESTE MONTO Y CONTINUAR", fontWeight = FontWeight.Bold)
}

/**
 * Back button content in the count step of the open dialog, which returns to the cash step.
 */
@Composable
private fun RowScope.OutlinedBackButtonContent() {
    Icon(
        Icons.Default.KeyboardArrowLeft,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text("Atrás")
}

/**
 * Red lock shown as the close dialog icon until `closingDone` turns true.
 */
@Composable
private fun LockIconRed() {
    Icon(
        Icons.Default.Lock,
        null,
        modifier = Modifier
            .padding(10.dp)
            .size(24.dp),
        tint = Color(0xFFC62828)
    )
}

/**
 * Confirm content in the close dialog's "count" question step; it moves to the item list
 * ("countList").
 */
@Composable
private fun RowScope.CountButtonContent() {
    Icon(
        Icons.Default.Scale,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Realizar conteo", fontWeight = FontWeight.Bold)
}

/**
 * Shared label: in the open dialog it submits the opening without a count, and in the close dialog
 * it jumps from the "count" question straight to the note step.
 */
@Composable
private fun RowScope.SkipCountLabel() {
    Text("Saltar conteo", color = AppColors.textSecondary, fontSize = 12.sp)
}

/**
 * Shown in the close note step only when adjustments are pending, and leads back to the count list
 * with the earlier entries kept.
 */
@Composable
private fun RowScope.RedoCountButtonContent() {
    Icon(
        Icons.Default.Edit,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Rehacer conteo")
}

/**
 * Label for the closing note, which is passed by state to runWorkdayClose.
 */
@Composable
private fun ClosingNoteLabel() {
    FieldInfoLabel("Nota de cierre (opcional)", "Detalle del cierre: retiros de efectivo, motivos de diferencia o pendientes para el siguiente turno.")
}

/**
 * Back button content in the card step of the close dialog, which returns to the cash step.
 */
@Composable
private fun RowScope.OutlinedBackButtonContentAlt() {
    Icon(
        Icons.Default.KeyboardArrowLeft,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text("Atrás")
}

/**
 * Blue icon of the shift change dialog.
 */
@Composable
private fun RefreshIcon() {
    Icon(
        Icons.Default.Refresh,
        null,
        modifier = Modifier
            .padding(10.dp)
            .size(24.dp),
        tint = Color(0xFF1565C0)
    )
}

/**
 * Label for the handover note of the shift change dialog, whose state is handed to
 * shiftChangeClose.
 */
@Composable
private fun DeliveryNoteLabel() {
    FieldInfoLabel("Nota de entrega (opcional)", "A quien se entrega el efectivo o referencia del deposito.")
}

/**
 * Placeholder for the handover note in the shift change dialog.
 */
@Composable
private fun ObservationsNextShiftPlaceholder() {
    Text("Observaciones para el siguiente turno...")
}

/**
 * Back button content in the count list of the close dialog, which returns to the "count"
 * question.
 */
@Composable
private fun RowScope.OutlinedBackButtonContentSecond() {
    Icon(
        Icons.Default.KeyboardArrowLeft,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text("Atrás")
}

/**
 * Icon of the cash adjustment dialog.
 */
@Composable
private fun ScaleIcon() {
    Icon(
        Icons.Default.Scale,
        null,
        modifier = Modifier.padding(10.dp).size(24.dp),
        tint = Color(0xFF16212B)
    )
}

/**
 * Close button icon of the workday detail panel; unlike CloseIconSmall it has a content
 * description for accessibility.
 */
@Composable
private fun CloseIconLabeled() {
    Icon(
        Icons.Default.Close,
        contentDescription = "Cerrar",
        tint = AppColors.textSecondary
    )
}

/**
 * Small close icon in every WorkdayDialog title; its button calls the same dismiss callback as
 * tapping outside.
 */
@Composable
private fun CloseIconSmall() {
    Icon(
        Icons.Default.Close,
        null,
        modifier = Modifier.size(12.dp),
        tint = AppColors.textSecondary
    )
}

/**
 * Placeholder of the per-item note field in the count step; a typed note replaces the generated
 * adjustment reason.
 */
@Composable
private fun MermaPlaceholder() {
    Text("Merma, ajuste...", color = AppColors.textSecondary, fontSize = 12.sp)
}

/**
 * Cancel label used in the close dialog's cash step and in the shift and adjustment dialogs.
 */
@Composable
private fun RowScope.CancelButtonLabel() {
    Text("Cancelar", color = AppColors.textSecondary)
}

/**
 * Confirm content that turns the typed counts into `pendingAdjustments`, both in the open dialog
 * and in the close dialog's count list.
 */
@Composable
private fun RowScope.ApplyCountButtonContent() {
    Icon(
        Icons.Default.Check,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Aplicar conteo", fontWeight = FontWeight.Bold)
}

/**
 * Green lock shown as the open dialog icon.
 */
@Composable
private fun LockIconGreen() {
    Icon(
        Icons.Default.Lock,
        null,
        modifier = Modifier.padding(10.dp).size(24.dp),
        tint = Color(0xFF2E7D4A)
    )
}

/**
 * Explanatory banner at the top of the cash step of the open dialog.
 */
@Composable
private fun InitialCashInfoRow() {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF1565C0)
        )
        Text(
            "La caja inicial es el dinero disponible en efectivo al abrir. Se usará para calcular el cuadre al cierre.",
            color = Color(0xFF1565C0),
            fontSize = 12.sp
        )
    }
}

/**
 * Label of the opening cash field, whose digits become `openingCashCents` at submission.
 */
@Composable
private fun InitialCashLabel() {
    FieldInfoLabel("Caja inicial (CLP)", "Efectivo en caja con que se abre la jornada (fondo de cambio). Se suma al efectivo esperado al cuadrar.")
}

/**
 * Placeholder for the opening cash field, in whole pesos like the field itself.
 */
@Composable
private fun InitialCashPlaceholder() {
    Text("Ej: 50000")
}

/**
 * Confirm content of the cash step of the open dialog; it only changes the step to "count" and
 * sends nothing.
 */
@Composable
private fun RowScope.ContinueToCountButtonContent() {
    Icon(
        Icons.Default.Inventory2,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("CONTINUAR AL CONTEO", fontWeight = FontWeight.Bold)
}

/**
 * Icon of the close dialog once `closingDone` is true.
 */
@Composable
private fun CheckCircleIconGreen() {
    Icon(
        Icons.Default.CheckCircle,
        null,
        modifier = Modifier.padding(10.dp).size(24.dp),
        tint = Color(0xFF2E7D4A)
    )
}

/**
 * Shown above the count list while countAdjustments finds no difference, which includes the case
 * where nothing has been typed yet.
 */
@Composable
private fun NoDifferenceInfoRow() {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF2E7D4A)
        )
        Text(
            "Inventario sin cambios — stock coincide con el sistema.",
            color = Color(0xFF2E7D4A),
            fontSize = 12.sp
        )
    }
}

/**
 * Back button content of the close note step; it returns to the card step, not to the count steps.
 */
@Composable
private fun RowScope.OutlinedBackButtonContentThird() {
    Icon(
        Icons.Default.KeyboardArrowLeft,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text("Atrás")
}

/**
 * Opens the workday and then sends each counted stock adjustment in order. Results are reported
 * only through the given states and callbacks: `loading` is reset on every exit path,
 * `errorMessage` holds the first failure, and `onSuccess` runs whenever the opening itself
 * succeeded or was queued offline. A non-offline failure of the opening stops before any
 * adjustment is sent or queued and leaves the dialog open.
 */
private suspend fun openWorkdayAndAdjustInventory(
    onOverviewReady: (ErpOverviewResponse) -> Unit,
    onSuccess: () -> Unit,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    siteId: String,
    businessId: String?,
    openingCashText: MutableState<String>,
    pendingAdjustments: MutableState<List<InventoryCountAdjustment>>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    // Any exception from the opening call is captured here so the branch below can decide between
    // the offline queue and an error message.
    val overviewResult = runCatching {
        ErpApi.openWorkday(
            baseUrl = apiBaseUrl,
            accessToken = bootstrap.login.accessToken,
            linkedSiteId = siteId,
            openingCashCents = openingCashCents(openingCashText),
            businessId = businessId
        )
    }
    // Only failures enter this branch; a successful opening skips straight to applying the
    // overview and the adjustments.
    overviewResult.exceptionOrNull()?.let { error ->
        if (isOfflineFailure(error)) {
            // Without a connection, queue the opening and the counted adjustments for a later sync.
            val offlineSiteId = businessId ?: ""
            enqueueWorkdayOpen(offlineSiteId, siteId, openingCashCents(openingCashText))
            pendingAdjustments.value.forEach { adjustment ->
                val reason = adjustment.note.ifBlank {
                    val isWeighable = adjustment.unit == "kg" || adjustment.unit == "g"
                    val counted = formatQty(adjustment.currentStock, isWeighable)
                    val counter = "${formatQty(adjustment.countedStock, isWeighable)}"
                    "Conteo apertura: $counted → $counter"
                }
                enqueueStockAdjust(offlineSiteId, adjustment.itemId, adjustment.delta, reason)
            }
            // If the offline cache holds no overview, the screen keeps its current one, since
            // `let` then does nothing.
            OfflineBootstrapCache.load()?.overview?.let(onOverviewReady)
            onSuccess()
            loading.value = false
            return
        }
        // Any error that isOfflineFailure rejects ends here: the message is shown and no
        // adjustment is attempted.
        errorMessage.value = error.message ?: "Error al abrir jornada"
        loading.value = false
        return
    }
    // The new overview is pushed before the adjustments, so the opened workday is reflected even
    // if an adjustment later fails.
    overviewResult.getOrNull()?.let(onOverviewReady)
    // All adjustments share one runCatching: the first call that throws stops the loop,
    // adjustments before it stay applied on the server, and the ones after it are neither sent nor
    // queued.
    val adjustmentResult = runCatching {
        pendingAdjustments.value.forEach { adjustment ->
            val reason = adjustment.note.ifBlank {
                val isWeighable = adjustment.unit == "kg" || adjustment.unit == "g"
                val counted = formatQty(adjustment.currentStock, isWeighable)
                val counter = "${formatQty(adjustment.countedStock, isWeighable)}"
                "Conteo apertura: $counted → $counter"
            }
            // Each adjustment is a separate call with the signed difference as quantityDelta; for
            // example a system stock of 10 counted as 7.5 sends -2.5.
            ErpApi.adjustInventory(
                baseUrl = apiBaseUrl,
                accessToken = bootstrap.login.accessToken,
                businessId = businessId ?: "",
                itemId = adjustment.itemId,
                quantityDelta = adjustment.delta,
                note = reason
            )
        }
    }
    // Only the first failing adjustment's message is kept, and it does not stop the success path
    // below.
    adjustmentResult.exceptionOrNull()?.let { error ->
        errorMessage.value = error.message ?: "Error al ajustar inventario"
    }
    // Reached after a successful opening whether or not every adjustment succeeded.
    onSuccess()
    loading.value = false
}

/**
 * Converts the whole-peso text to cents, for example "50000" to 5,000,000; blank or unparsable
 * text, including digit strings too long for a Long, gives 0.
 */
private fun openingCashCents(text: MutableState<String>): Long = (text.value.toLongOrNull() ?: 0L) * 100

/** Tipo de un movimiento de inventario, en palabras. */
internal fun translateMovementType(type: String): String = when (type.uppercase()) {
    "SALE" -> "Venta"
    "ADJUSTMENT" -> "Ajuste"
    "PURCHASE" -> "Compra"
    "PRODUCTION" -> "Producción"
    "WASTE" -> "Merma"
    "SET" -> "Stock fijado"
    "COUNT" -> "Conteo"
    "BULK_SCAN" -> "Carga masiva"
    "INITIAL" -> "Stock inicial"
    else -> type
}

/** Tarjeta de una jornada en el historial. */
@Composable
internal fun WorkdayCardContent(open: Boolean, w: WorkdaySummary) {
    // Left column holds site, times and cash; right column holds status and sales totals.
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(w.linkedSiteName, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // When `closedAt` is null the closing part is left out, so an open workday shows only
            // its opening time.
            Text(
                "Apertura: ${formatIsoToChilean(w.openedAt)}" + (w.closedAt?.let { " · Cierre: ${formatIsoToChilean(it)}" } ?: ""),
                color = AppColors.textSecondary,
                fontSize = 11.sp
            )
            // The `if` is the right-hand operand of `+`, so an open workday shows only the opening
            // cash and a closed one adds its closing cash.
            Text(
                "Caja inicial ${formatCurrency(w.openingCashCents)}" + if (open) "" else " · Caja al cierre ${formatCurrency(w.closingCashCents)}",
                color = AppColors.textSecondary,
                fontSize = 11.sp
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The badge and its green colour depend only on the `open` flag passed in by the
            // caller, not on fields of `w`.
            Text(
                if (open) "Abierta" else "Cerrada",
                color = if (open) Color(0xFF2E7D4A) else AppColors.textSecondary,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
            // Total and count come straight from the summary, without filtering by sale status.
            Text(formatCurrency(w.totalSalesCents), fontWeight = FontWeight.Bold)
            Text("${w.salesCount} ventas", color = AppColors.textSecondary, fontSize = 11.sp)
        }
    }
}

/** Movimiento de finanzas de una jornada (ingresos en verde, gastos en rojo). */
@Composable
internal fun WorkdayFinanceRow(f: WorkdayDetailFinance) {
    // Only the exact type "EXPENSE" counts as outflow; every other type is drawn as income with a
    // plus sign.
    val expense = f.type == "EXPENSE"
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            // A blank title falls back to the category.
            Text(f.title.ifBlank { f.category }, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The creation timestamp is preferred and the occurrence date is used only when it is
            // null.
            Text("${f.category} · ${formatIsoToChilean(f.createdAt ?: f.occurredOn)}", color = AppColors.textSecondary, fontSize = 11.sp)
            if (f.note.isNotBlank()) Text(f.note, color = AppColors.textSecondary, fontSize = 10.sp, maxLines = 3)
        }
        // The sign and colour come from `type` alone, so `amountCents` is shown as given after the
        // prefix.
        Text(
            (if (expense) "-" else "+") + formatCurrency(f.amountCents),
            color = if (expense) Color(0xFFC62828) else Color(0xFF2E7D4A),
            fontWeight = FontWeight.Bold
        )
    }
}

/** Ajustes de inventario de un conteo: uno por producto cuyo conteo difiere del stock. */
internal fun countAdjustments(
    items: List<InventoryItemSummary>,
    counts: Map<String, String>,
    notes: Map<String, String>,
): List<InventoryCountAdjustment> = items.mapNotNull { item ->
    val counted = counts[item.id]?.replace(',', '.')?.toDoubleOrNull() ?: return@mapNotNull null
    // The typed text has already had commas turned into dots; for example stock 10 and text "7,5"
    // give 7.5 and a delta of -2.5. Items with no entry or unparsable text were skipped before
    // this point.
    val delta = counted - item.stock
    // Only an exact double match with the stock yields no adjustment; any other counted value,
    // higher or lower, yields one.
    if (delta == 0.0) null
    else InventoryCountAdjustment(item.id, item.name, item.stock, counted, delta, notes[item.id].orEmpty(), item.unit)
}

/** Paso de conteo de inventario al abrir o cerrar la jornada. */
@Composable
private fun WorkdayCountStep(
    items: List<InventoryItemSummary>,
    counts: MutableState<Map<String, String>>,
    notes: MutableState<Map<String, String>>,
) {
    // Adjustments are recomputed on each recomposition only to decide whether the no-difference
    // banner shows.
    if (countAdjustments(items, counts.value, notes.value).isEmpty()) NoDifferenceInfoRow()
    // The list is capped at 360 dp and scrolls inside that height, so long inventories do not
    // stretch the dialog.
    LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Keying by item id keeps each row's text fields attached to the right item if the list
        // changes.
        items(items, key = { it.id }) { item ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // The system stock is formatted with the same weighable rule ("kg" or "g")
                    // used for the adjustment reason.
                    Text("Sistema: ${formatQty(item.stock, item.unit == "kg" || item.unit == "g")} ${item.unit}", color = AppColors.textSecondary, fontSize = 11.sp)
                }
                // Until the user edits a row, the field shows the formatted system stock, but that
                // default is never stored in `counts`, so untouched items produce no adjustment.
                OutlinedTextField(
                    value = counts.value[item.id] ?: formatQty(item.stock, item.unit == "kg" || item.unit == "g"),
                    onValueChange = { v -> counts.value = counts.value + (item.id to v.filter { it.isDigit() || it == ',' || it == '.' }) },
                    modifier = Modifier.width(110.dp),
                    singleLine = true
                )
                // The per-item note goes into `notes` and becomes the adjustment reason when not
                // blank.
                OutlinedTextField(
                    value = notes.value[item.id].orEmpty(),
                    onValueChange = { v -> notes.value = notes.value + (item.id to v) },
                    placeholder = { MermaPlaceholder() },
                    modifier = Modifier.width(160.dp),
                    singleLine = true
                )
            }
        }
    }
}

/**
 * Label on the left, value on the right; used for the detail summary and the expected and
 * difference amounts in the dialogs.
 */
@Composable
private fun WorkdaySummaryLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 13.sp, color = AppColors.textSecondary)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Panel de detalle de una jornada: resumen, ventas, asistencia, movimientos y finanzas. */
@Composable
private fun WorkdayDetailPanel(detail: WorkdayDetail, detailTab: MutableState<String>, onClose: () -> Unit) {
    // Builds the panel shown beside the history list: a header with open/closed status and times,
    // chips that switch `detailTab`, and a list whose rows depend on the chosen tab. The tab state
    // is owned by the caller so it survives switching between workdays.
    val w = detail.workday
    // Voided sales are left out only from the payment method and seller breakdowns; the chip
    // counts and the summary totals use unfiltered data.
    val counted = detail.sales.filter { it.status != "VOIDED" }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(if (w.status == "OPEN") "Jornada abierta" else "Jornada cerrada", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("${formatIsoToChilean(w.openedAt)} – ${formatIsoToChilean(w.closedAt)}", color = AppColors.textSecondary, fontSize = 11.sp)
            }
            IconButton(onClick = onClose) { CloseIconLabeled() }
        }
        // The chips scroll sideways so all five fit on narrow panels.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each pair is the id stored in `detailTab` and its label with the list size; the ids
            // must match the `when` branches below.
            listOf(
                "resumen" to "Resumen",
                "ventas" to "Ventas (${detail.sales.size})",
                "asistencia" to "Asistencia (${detail.attendance.size})",
                "movimientos" to "Movimientos (${detail.movements.size})",
                "finanzas" to "Finanzas (${detail.finance.size})",
            ).forEach { (id, label) ->
                FilterChip(selected = detailTab.value == id, onClick = { detailTab.value = id }, label = { Text(label, fontSize = 12.sp) })
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val shape = RoundedCornerShape(10.dp)
            // Any tab id not listed, including "resumen", falls to the summary branch.
            when (detailTab.value) {
                "ventas" -> items(detail.sales) { s -> Surface(shape = shape, color = AppColors.surfaceAlt) { WorkdaySaleRow(s)() } }
                "asistencia" -> items(detail.attendance) { a -> Surface(shape = shape, color = AppColors.surfaceAlt, content = workdayAttendanceItemContent(a)) }
                "movimientos" -> items(detail.movements) { m ->
                    Surface(shape = shape, color = AppColors.surfaceAlt) { WorkdayMovementContent(m.quantity >= 0, m)() }
                }
                "finanzas" -> items(detail.finance) { f -> Surface(shape = shape, color = AppColors.surfaceAlt) { WorkdayFinanceRow(f) } }
                else -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        WorkdaySummaryLine("Caja inicial", formatCurrency(w.openingCashCents))
                        // The closing cash line is hidden only while the workday status is "OPEN".
                        if (w.status != "OPEN") WorkdaySummaryLine("Caja al cierre", formatCurrency(w.closingCashCents))
                        // Count and total come from the detail fields, not from the filtered
                        // `counted` list.
                        WorkdaySummaryLine("Ventas", "${detail.salesCount} · ${formatCurrency(detail.totalSalesCents)}")
                        if (w.note.isNotBlank()) Text(w.note, color = AppColors.textSecondary, fontSize = 11.sp)
                        Text("Por medio de pago", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        // Sales are grouped by payment method, with blank methods under "Sin
                        // medio", and each group's `totalCents` is summed. For example two "CASH"
                        // sales of 1,000 and 500 cents and one blank sale of 200 give the rows
                        // CASH 1,500 and Sin medio 200, ordered by WorkdayTotalDescending.
                        counted.groupBy { it.paymentMethod.ifBlank { "Sin medio" } }.mapValues { e -> e.value.sumOf { it.totalCents } }
                            .entries.sortedWith(WorkdayTotalDescending<Unit>()).forEach { WorkdaySummaryLine(it.key, formatCurrency(it.value)) }
                        Text("Por vendedor", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        // Same grouping by seller, with blank sellers under "Sin asignar".
                        counted.groupBy { it.attendedBy.ifBlank { "Sin asignar" } }.mapValues { e -> e.value.sumOf { it.totalCents } }
                            .entries.sortedWith(WorkdayTotalDescending<Unit>()).forEach { WorkdaySummaryLine(it.key, formatCurrency(it.value)) }
                    }
                }
            }
        }
    }
}

/**
 * Wraps AlertDialog for all four workday dialogs so they share the title close button, the
 * progress bar and the red error text. Both the outside tap and the title close button call
 * `onDismiss`; `dismiss` defaults to no button.
 */
@Composable
private fun WorkdayDialog(
    icon: @Composable () -> Unit,
    title: String,
    loading: Boolean,
    errorMessage: String,
    onDismiss: () -> Unit,
    confirm: @Composable () -> Unit,
    dismiss: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = icon,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f))
                IconButton(onClick = onDismiss) { CloseIconSmall() }
            }
        },
        text = {
            Column(Modifier.widthIn(min = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                content()
                // The progress bar and error come after the caller's content, so they appear at
                // the bottom of every step.
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (errorMessage.isNotBlank()) Text(errorMessage, color = Color(0xFFC62828), fontSize = 12.sp)
            }
        },
        confirmButton = confirm,
        dismissButton = dismiss,
    )
}

/**
 * Money input that keeps only digits, so the text is always whole pesos with no separators;
 * callers multiply it by 100 for cents. The tag lets UI tests find the field.
 */
@Composable
private fun PesosField(state: MutableState<String>, label: String, tag: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it.filter { c -> c.isDigit() } },
        label = { Text(label) },
        leadingIcon = { Text("$") },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        singleLine = true
    )
}

/**
 * Pantalla "Jornada": abrir, cerrar y cambio de turno, cuadre de caja con su ajuste, asistencia del
 * equipo e historial de jornadas con su detalle. [initialTab]: "jornada", "cuadre" o "asistencia".
 */
@Composable
internal fun WorkdayScreen(
    bootstrap: ErpBootstrap,
    apiBaseUrl: String,
    businessId: String?,
    onOverviewUpdated: (ErpOverviewResponse) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    initialTab: String = "jornada",
) {
    // This scope belongs to the composition, so launched submissions are cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    val overview = bootstrap.overview
    val active = overview.activeWorkday
    // The active workday's site wins; otherwise the first linked site's stable id is used, and
    // with no site the id is blank.
    val siteId = active?.linkedSiteId ?: overview.linkedSites.firstOrNull()?.stableId.orEmpty()
    // Only items with inventory tracking and status "ACTIVE" appear in the open and close count
    // steps.
    val countItems = overview.inventorySnapshot.filter { it.trackInventory && it.status == "ACTIVE" }
    // Keyed on `initialTab`, so a new initial tab from the caller replaces the user's current
    // choice.
    val tab = remember(initialTab) { mutableStateOf(initialTab) }
    // Null means no dialog; otherwise "open", "close", "shift" or "adjust".
    val dialog = remember { mutableStateOf<String?>(null) }
    // The open dialog uses "cash" and "count"; the close dialog uses "cash", "card", "count",
    // "countList" and then "note", which is reached through the `else` branches.
    val step = remember { mutableStateOf("cash") }
    val openingCashText = remember { mutableStateOf("") }
    val closingCashText = remember { mutableStateOf("") }
    val closingNote = remember { mutableStateOf("") }
    val handoverNote = remember { mutableStateOf("") }
    // Observation text of the cash adjustment dialog.
    val noteState = remember { mutableStateOf("") }
    // Counted cash in whole pesos, shared by the close, shift and adjustment dialogs and converted
    // to cents in `counted`.
    val countedText = remember { mutableStateOf("") }
    val cardSettledText = remember { mutableStateOf("") }
    val countTexts = remember { mutableStateOf(mapOf<String, String>()) }
    val countNotes = remember { mutableStateOf(mapOf<String, String>()) }
    // Filled only when a count is applied; the open and close submissions send whatever list it
    // holds.
    val pendingAdjustments = remember { mutableStateOf<List<InventoryCountAdjustment>>(emptyList()) }
    // Passed to runWorkdayClose; while true the close dialog shows the finished message and only
    // the "Listo" button.
    val closingDone = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // History detail state, filled through WorkdayItemContent and read by the side panel.
    val selectedWorkdayDetail = remember { mutableStateOf<WorkdayDetail?>(null) }
    val isLoadingDetail = remember { mutableStateOf(false) }
    val detailError = remember { mutableStateOf<String?>(null) }
    val detailTab = remember { mutableStateOf("resumen") }
    // Loading flag and error of the attendance buttons, kept apart from the dialog's `loading` and
    // `errorMessage`.
    val shiftLoading = remember { mutableStateOf(false) }
    val shiftError = remember { mutableStateOf("") }
    // Ventas de la jornada abierta por medio de pago: de ellas salen el efectivo y la tarjeta esperados.
    val activeDetail = remember { mutableStateOf<WorkdayDetail?>(null) }
    // Error of the detail fetch below, shown on every tab and as a fallback error in the close,
    // shift and adjustment dialogs.
    val activeDetailError = remember { mutableStateOf("") }
    // Refetches when the active workday, the overview or the tab changes, so switching tabs
    // reloads the sales totals. With no active workday the detail becomes null; on failure it is
    // also null, so sales count as empty and expected amounts reduce to the opening cash.
    LaunchedEffect(active?.id, overview, tab.value) {
        activeDetailError.value = ""
        activeDetail.value = active?.let { w ->
            runCatching { ErpApi.getWorkdayDetail(apiBaseUrl, bootstrap.login.accessToken, businessId, w.id) }
                .onFailure { activeDetailError.value = "No se pudieron cargar las ventas de la jornada: los montos esperados están incompletos." }
                .getOrNull()
        }
    }
    // Built from an empty list until the detail has loaded.
    val salesSummary = paymentSummaryOf(activeDetail.value?.sales.orEmpty())
    // Opening cash, or 0 with no active workday, together with the cash sales, is what the dialogs
    // show as expected cash.
    val cashSummary = ShiftCashSummary(active?.openingCashCents ?: 0L, salesSummary.cashCents)
    // Expected card total is debit plus credit; for example 30,000 and 20,000 cents give 50,000.
    val cardExpectedCents = salesSummary.debitCents + salesSummary.creditCents
    // Whole pesos to cents; for example "12345" gives 1,234,500, and blank text gives 0.
    val counted = (countedText.value.toLongOrNull() ?: 0L) * 100
    val cardSettledCents = (cardSettledText.value.toLongOrNull() ?: 0L) * 100

    // Every dialog starts from the first step with empty inputs, counts and adjustments, so a
    // cancelled attempt leaves nothing behind for the next one.
    fun openDialog(name: String) {
        dialog.value = name
        step.value = "cash"
        errorMessage.value = ""
        countedText.value = ""
        openingCashText.value = ""
        cardSettledText.value = ""
        closingNote.value = ""
        handoverNote.value = ""
        noteState.value = ""
        countTexts.value = emptyMap()
        countNotes.value = emptyMap()
        pendingAdjustments.value = emptyList()
        closingDone.value = false
    }
    // The block must reset `loading` itself, which is why each submission helper receives the
    // `loading` state; nothing here catches errors from the block.
    fun run(block: suspend () -> Unit) {
        loading.value = true
        errorMessage.value = ""
        scope.launch { block() }
    }
    // Closes the dialog and asks the caller to refresh, used after a successful open, shift change
    // or adjustment.
    val done = { dialog.value = null; onRefresh() }
    // Shared by the skip and apply buttons of the open dialog; skipping right after openDialog
    // sends an empty adjustment list because only the apply button fills it.
    val submitOpen = {
        run {
            openWorkdayAndAdjustInventory(
                onOverviewUpdated, done, apiBaseUrl, bootstrap, siteId, businessId,
                openingCashText, pendingAdjustments, loading, errorMessage
            )
        }
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
            Column(Modifier.weight(1f)) {
                Text("Jornada", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
                Text(
                    active?.let { "Abierta desde ${formatIsoToChilean(it.openedAt)} · caja inicial ${formatCurrency(it.openingCashCents)}" }
                        ?: "Sin jornada abierta",
                    color = AppColors.textSecondary,
                    fontSize = 12.sp
                )
            }
            // With no open workday only opening is offered; with one, shift change and closing are
            // offered.
            if (active == null) {
                Button(onClick = { openDialog("open") }) { Text("Abrir jornada") }
            } else {
                OutlinedButton(onClick = { openDialog("shift") }) { Text("Cambio de turno") }
                Button(onClick = { openDialog("close") }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828))) {
                    Text("Cerrar jornada")
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("jornada" to "Historial", "cuadre" to "Cuadre de Caja", "asistencia" to "Asistencia").forEach { (id, label) ->
                FilterChip(selected = tab.value == id, onClick = { tab.value = id }, label = { Text(label) })
            }
        }
        // A failed detail fetch is shown above every tab because it affects the expected amounts.
        if (activeDetailError.value.isNotBlank()) Text(activeDetailError.value, color = Color(0xFFC62828), fontSize = 12.sp)
        when (tab.value) {
            "cuadre" -> if (active == null) {
                Text("Abre una jornada para cuadrar la caja.", color = AppColors.textSecondary)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AccountBalanceIcon()
                    Text("Si el conteo no cuadra, registra la diferencia como ajuste de caja.", Modifier.weight(1f), fontSize = 12.sp)
                    OutlinedButton(onClick = { openDialog("adjust") }) { Text("Ajuste de caja") }
                }
                // This submission runs without a dialog, so its error is shown here and only while
                // no dialog is open.
                if (errorMessage.value.isNotBlank() && dialog.value == null) Text(errorMessage.value, color = Color(0xFFC62828), fontSize = 12.sp)
                Box(Modifier.weight(1f)) {
                    // Keyed on the workday id so the reconciliation tab's internal state starts
                    // fresh for a new workday.
                    key(active.id) {
                        // The callback converts cents back to whole pesos with integer division,
                        // so 1,234,567 cents become "12345" and the remainder is dropped, then
                        // stores the note and submits through submitWorkday with `true` as its
                        // first argument.
                        CashReconciliationTab(active.openingCashCents, salesSummary) { cents, note ->
                            closingCashText.value = (cents / 100).toString()
                            closingNote.value = note
                            run {
                                submitWorkday(
                                    true, active, apiBaseUrl, bootstrap, businessId, siteId,
                                    openingCashText, closingCashText, closingNote, errorMessage, loading
                                ) { onRefresh() }
                            }
                        }
                    }
                }
            }
            "asistencia" -> {
                // The team list still renders without an open workday; its buttons stay disabled
                // instead.
                if (active == null) Text("Abre una jornada para marcar asistencia.", color = AppColors.textSecondary)
                if (shiftError.value.isNotBlank()) Text(shiftError.value, color = Color(0xFFC62828), fontSize = 12.sp)
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by team member id.
                    items(overview.team, key = { it.id }) { p ->
                        val last = overview.attendance
                            .filter { it.salespersonId == p.id }
                            .maxByOrNull { it.checkedInAt.orEmpty() }
                        // A locally stored state overrides the server status: "IN" maps to
                        // CHECKED_IN, any other stored value to CHECKED_OUT, and no stored value
                        // keeps the member's own attendanceStatus.
                        val row = WorkdayTeamRow(
                            p.id, p.name,
                            LocalAttendanceState.get(p.id)?.let { if (it == "IN") "CHECKED_IN" else "CHECKED_OUT" } ?: p.attendanceStatus,
                            last?.checkedInAt, last?.checkedOutAt, last?.durationMinutes ?: 0
                        )
                        val isIn = row.status == "CHECKED_IN"
                        Surface(shape = RoundedCornerShape(12.dp), color = AppColors.surfaceAlt) {
                            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(row.name, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        when {
                                            isIn -> "En turno desde ${formatIsoToChilean(row.checkedInAt)}"
                                            // Minutes are split into hours and remainder; for
                                            // example 135 becomes "2h 15m".
                                            row.checkedOutAt != null -> "Salida ${formatIsoToChilean(row.checkedOutAt)} · ${row.durationMinutes / 60}h ${row.durationMinutes % 60}m"
                                            else -> "Sin marcar"
                                        },
                                        color = if (isIn) Color(0xFF2E7D4A) else AppColors.textSecondary,
                                        fontSize = 12.sp
                                    )
                                }
                                // Each row has its own flag, so only the tapped member's PIN
                                // dialog opens.
                                val askPin = remember { mutableStateOf(false) }
                                // After authentication the PIN dialog is hidden, the attendance
                                // loading state is set and its error cleared, and the update runs
                                // as a checkout for a member who is in or a checkin otherwise,
                                // together with that member's open CHECKED_IN record if one
                                // exists. `active!!` relies on the button below being enabled only
                                // while a workday is open.
                                if (askPin.value) EmployeeAuthDialog(
                                    p, apiBaseUrl, bootstrap.login.accessToken,
                                    onAuthenticated = {
                                        askPin.value = false
                                        shiftLoading.value = true
                                        shiftError.value = ""
                                        scope.launch {
                                            teamMemberActionShiftUpdate(
                                                if (isIn) "checkout" else "checkin", isIn, apiBaseUrl, bootstrap.login.accessToken,
                                                businessId.orEmpty(),
                                                overview.attendance.firstOrNull { it.salespersonId == p.id && it.status == "CHECKED_IN" },
                                                p, active!!, onOverviewUpdated, { shiftError.value = it }, { shiftLoading.value = it }
                                            )
                                        }
                                    },
                                    onDismiss = { askPin.value = false }
                                )
                                // Disabled without an open workday and while any attendance update
                                // is running, so two updates cannot overlap.
                                Button(
                                    enabled = active != null && !shiftLoading.value,
                                    onClick = { askPin.value = true }
                                ) { Text(if (isIn) "Marcar salida" else "Marcar entrada") }
                            }
                        }
                    }
                }
            }
            else -> {
                // Newest first by `openedAt` string; a null opening time sorts as blank and lands
                // last.
                val workdays = overview.workdays.sortedByDescending { it.openedAt.orEmpty() }
                // Receives the detail states it fills when a workday is selected, which the side
                // panel below reads.
                val itemContent = WorkdayItemContent(
                    workdays, scope, apiBaseUrl, bootstrap, businessId.orEmpty(),
                    isLoadingDetail, detailError, selectedWorkdayDetail, detailTab
                )
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (workdays.isEmpty()) item { Text("Aún no hay jornadas.", color = AppColors.textSecondary) }
                        // Items are addressed by index and keyed by workday id.
                        items(count = workdays.size, key = { workdays[it].id }) { i -> with(itemContent) { Content(i) } }
                    }
                    val detail = selectedWorkdayDetail.value
                    // The side panel appears while loading, once a detail is selected or when
                    // loading failed, and otherwise the list takes the full width.
                    if (isLoadingDetail.value || detail != null || detailError.value != null) {
                        Surface(Modifier.weight(1f).fillMaxHeight(), shape = RoundedCornerShape(12.dp), color = AppColors.surface) {
                            // Loading takes priority over a loaded detail, which takes priority
                            // over the error text.
                            when {
                                isLoadingDetail.value -> Box(contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                                // Closing the panel clears only the selected detail; an earlier
                                // error would then keep the panel showing.
                                detail != null -> WorkdayDetailPanel(detail, detailTab) { selectedWorkdayDetail.value = null }
                                else -> Text(detailError.value.orEmpty(), Modifier.padding(16.dp), color = Color(0xFFC62828))
                            }
                        }
                    }
                }
            }
        }
    }

    // Dismissing is ignored while a request runs, so a pending submission keeps its dialog and its
    // progress and error display.
    val dismiss = { if (!loading.value) dialog.value = null }
    when (dialog.value) {
        "open" -> WorkdayDialog({ LockIconGreen() }, "Abrir jornada", loading.value, errorMessage.value, dismiss,
            confirm = {
                if (step.value == "cash") Button(onClick = { step.value = "count" }) { ContinueToCountButtonContent() }
                else Button(enabled = !loading.value, onClick = {
                    pendingAdjustments.value = countAdjustments(countItems, countTexts.value, countNotes.value)
                    submitOpen()
                }) { ApplyCountButtonContent() }
            },
            dismiss = {
                if (step.value == "cash") TextButton(enabled = !loading.value, onClick = submitOpen) { SkipCountLabel() }
                else OutlinedButton(onClick = { step.value = "cash" }) { OutlinedBackButtonContent() }
            }
        ) {
            // The cash step only edits the opening amount; nothing is sent until skip or apply is
            // pressed.
            if (step.value == "cash") {
                InitialCashInfoRow()
                // Digits only, so the value is always whole pesos for openingCashCents.
                OutlinedTextField(
                    value = openingCashText.value,
                    onValueChange = { openingCashText.value = it.filter { c -> c.isDigit() } },
                    label = { InitialCashLabel() },
                    placeholder = { InitialCashPlaceholder() },
                    modifier = Modifier.fillMaxWidth().testTag("workday-opening-cash"),
                    singleLine = true
                )
            } else {
                // Counts are typed against the tracked active items taken from the overview
                // snapshot.
                WorkdayCountStep(countItems, countTexts, countNotes)
            }
        }
        "close" -> if (active != null) WorkdayDialog({ if (closingDone.value) CheckCircleIconGreen() else LockIconRed() },
            if (closingDone.value) "Jornada cerrada" else "Cerrar jornada", loading.value, errorMessage.value.ifBlank { activeDetailError.value }, dismiss,
            confirm = {
                when {
                    // After closing, "Listo" runs `done`, which clears the dialog and refreshes.
                    closingDone.value -> Button(onClick = done) { Text("Listo") }
                    // The card step can be reached only after a counted cash amount has been
                    // typed.
                    step.value == "cash" -> Button(enabled = countedText.value.isNotBlank(), onClick = { step.value = "card" }) { UseAmountButtonLabel() }
                    // The card settlement may stay blank, in which case it is sent as 0 cents.
                    step.value == "card" -> Button(onClick = { step.value = "count" }) { Text("Continuar") }
                    // Answering yes to the count question opens the item list.
                    step.value == "count" -> Button(onClick = { step.value = "countList" }) { CountButtonContent() }
                    // Applying the count stores the adjustments and moves to the note step, where
                    // the final close button submits them.
                    step.value == "countList" -> Button(onClick = {
                        pendingAdjustments.value = countAdjustments(countItems, countTexts.value, countNotes.value)
                        step.value = "note"
                    }) { ApplyCountButtonContent() }
                    else -> Button(
                        enabled = !loading.value,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
                        onClick = {
                            run {
                                // The close submission gets the counted cash, expected cash, card
                                // expected and settled totals, note and adjustments, and is given
                                // `closingDone`, `errorMessage` and `loading` to report its
                                // outcome.
                                runWorkdayClose(
                                    apiBaseUrl, bootstrap, active, counted, cashSummary, cardExpectedCents, cardSettledCents,
                                    businessId, closingNote, pendingAdjustments, closingDone, errorMessage, loading
                                )
                            }
                        }
                    ) { Text("Cerrar jornada") }
                }
            },
            dismiss = {
                when {
                    // Once closed there is no dismiss button; the title close button or "Listo"
                    // ends the dialog.
                    closingDone.value -> {}
                    // Cancel reuses `dismiss`, so it does nothing while a request is running.
                    step.value == "cash" -> TextButton(onClick = dismiss) { CancelButtonLabel() }
                    step.value == "card" -> OutlinedButton(onClick = { step.value = "cash" }) { OutlinedBackButtonContentAlt() }
                    // Skipping the count goes to the note step with `pendingAdjustments`
                    // unchanged, which is empty unless a count was applied earlier in this dialog.
                    step.value == "count" -> TextButton(onClick = { step.value = "note" }) { SkipCountLabel() }
                    // Going back from the list keeps the typed counts, since they are only cleared
                    // by openDialog.
                    step.value == "countList" -> OutlinedButton(onClick = { step.value = "count" }) { OutlinedBackButtonContentSecond() }
                    else -> OutlinedButton(onClick = { step.value = "card" }) { OutlinedBackButtonContentThird() }
                }
            }
        ) {
            when {
                // Reports the counted cash in cents taken from the cash step.
                closingDone.value -> Text("La jornada quedó cerrada con ${formatCurrency(counted)} en caja.")
                step.value == "cash" -> {
                    // Expected cash comes from ShiftCashSummary built from the opening cash and
                    // the cash sales.
                    WorkdaySummaryLine("Efectivo esperado (inicial + ventas en efectivo)", formatCurrency(cashSummary.expectedCashCents))
                    PesosField(countedText, "Efectivo contado (CLP)", "workday-counted-cash")
                    // Difference is counted minus expected; for example expected 5,000,000 cents
                    // and "48000" typed (4,800,000 cents) give -200,000, shown as "-" plus
                    // formatCurrency(200000).
                    if (countedText.value.isNotBlank()) WorkdaySummaryLine("Diferencia", formatSignedClp(counted - cashSummary.expectedCashCents))
                }
                step.value == "card" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) { AccountBalanceIcon(); LiquidationTitle() }
                    // Built from debit plus credit sales of the loaded detail.
                    WorkdaySummaryLine("Esperado según ventas con tarjeta", formatCurrency(cardExpectedCents))
                    PesosField(cardSettledText, "Total liquidado (CLP)", "workday-card-settled")
                }
                step.value == "count" -> Text("¿Quieres contar el inventario antes de cerrar?")
                // The same count list as in the open dialog, sharing `countTexts` and
                // `countNotes`.
                step.value == "countList" -> WorkdayCountStep(countItems, countTexts, countNotes)
                else -> {
                    // The adjustment count is shown only when a count was applied, with a way back
                    // to edit it.
                    if (pendingAdjustments.value.isNotEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${pendingAdjustments.value.size} ajustes de inventario", Modifier.weight(1f))
                            OutlinedButton(onClick = { step.value = "countList" }) { RedoCountButtonContent() }
                        }
                    }
                    // Free-text note with no filtering, passed to the close submission by state.
                    OutlinedTextField(
                        value = closingNote.value,
                        onValueChange = { closingNote.value = it },
                        label = { ClosingNoteLabel() },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
        "shift" -> if (active != null) WorkdayDialog({ RefreshIcon() }, "Cambio de turno", loading.value, errorMessage.value.ifBlank { activeDetailError.value }, dismiss,
            confirm = {
                Button(enabled = countedText.value.isNotBlank() && !loading.value, onClick = {
                    run { shiftChangeClose(apiBaseUrl, bootstrap, active, counted, businessId, siteId, handoverNote, done, errorMessage, loading) }
                }) { Text("Cambiar turno") }
            },
            dismiss = { TextButton(onClick = dismiss) { CancelButtonLabel() } }
        ) {
            // The confirm button needs a counted amount and no running request; shiftChangeClose
            // then receives the counted cents, the site, the handover note and `done` for success.
            Text("Se cierra la jornada con el efectivo contado y se abre la siguiente con ese mismo monto.", fontSize = 12.sp)
            // Same expected cash as in the close dialog.
            WorkdaySummaryLine("Efectivo esperado", formatCurrency(cashSummary.expectedCashCents))
            PesosField(countedText, "Efectivo contado (CLP)", "workday-counted-cash")
            OutlinedTextField(
                value = handoverNote.value,
                onValueChange = { handoverNote.value = it },
                label = { DeliveryNoteLabel() },
                placeholder = { ObservationsNextShiftPlaceholder() },
                modifier = Modifier.fillMaxWidth()
            )
        }
        "adjust" -> if (active != null) WorkdayDialog({ ScaleIcon() }, "Ajuste de caja", loading.value, errorMessage.value.ifBlank { activeDetailError.value }, dismiss,
            confirm = {
                Button(enabled = countedText.value.isNotBlank() && !loading.value, onClick = {
                    run {
                        // The cash difference is computed here as counted minus expected and
                        // passed along with the counted cash, expected summary, card figures and
                        // note; for example 4,800,000 counted against 5,000,000 expected sends
                        // -200,000.
                        submitCashReconciliation(
                            apiBaseUrl, bootstrap, businessId, counted - cashSummary.expectedCashCents, counted, cashSummary,
                            cardExpectedCents, cardSettledCents, noteState, done, errorMessage, loading
                        )
                    }
                }) { Text("Registrar ajuste") }
            },
            dismiss = { TextButton(onClick = dismiss) { CancelButtonLabel() } }
        ) {
            // Expected cash again comes from the opening cash and the loaded cash sales.
            WorkdaySummaryLine("Efectivo esperado", formatCurrency(cashSummary.expectedCashCents))
            PesosField(countedText, "Efectivo contado (CLP)", "workday-counted-cash")
            // The difference appears only after something is typed, matching the button's enabled
            // rule.
            if (countedText.value.isNotBlank()) WorkdaySummaryLine("Diferencia", formatSignedClp(counted - cashSummary.expectedCashCents))
            // Optional; blank text becomes 0 cents in `cardSettledCents`.
            PesosField(cardSettledText, "Total liquidado por tarjeta (CLP)", "workday-card-settled")
            // Free-text observation stored in `noteState` and passed to submitCashReconciliation.
            OutlinedTextField(
                value = noteState.value,
                onValueChange = { noteState.value = it },
                label = { ObservationsLabel() },
                placeholder = { ObservationsPlaceholder() },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/** Monto con signo: "+$1,000", "-$1,000", "$0". */
private fun formatSignedClp(cents: Long): String =
    (if (cents > 0) "+" else if (cents < 0) "-" else "") + formatCurrency(kotlin.math.abs(cents))
