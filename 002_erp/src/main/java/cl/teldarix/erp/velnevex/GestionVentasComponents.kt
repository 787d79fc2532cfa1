/*
 * Builds the sales screen's Compose controls: a period bar that turns an integer offset into a
 * label, two void-sale dialog overloads that collect a reason and customer data, a receipt dialog
 * that summarizes one sale and can reprint it, and cash payment UI that compares an amount
 * received against a total in cents. Each dialog keeps its typed input in remembered state and
 * passes it out through callbacks. The reprint dialog alone starts work itself: it launches
 * reprintReceiptBoleta and reads back the MutableState objects that call updates. The cash payment
 * parts divide cents by 100 to compare and multiply by 100 to report.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState
import java.time.LocalDate
import java.time.YearMonth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cl.teldarix.erp.core.ui.format.formatCurrency
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle

// Period navigation bar, which moves the shown period back or forward by an offset.
@Composable
fun PeriodNavigationBar(selectedPeriod: String, offset: Int, onOffsetChange: (Int) -> Unit) {
    // The label is rebuilt from LocalDate.now() and the offset on each recomposition, so only the
    // offset is stored. For "Semana" the range is the seven days ending on today shifted by offset
    // weeks: offset -1 runs from 13 days ago to 7 days ago. For "Mes", monthValue 1..12 indexes
    // the zero-based Spanish month list. Any other period string falls to the year branch, where
    // offset -2 shows the year two before the current one.
    val label = when (selectedPeriod) {
        "Dia" -> { val d = LocalDate.now().plusDays(offset.toLong()); d.toString() }
        "Semana" -> { val s = LocalDate.now().plusWeeks(offset.toLong()).minusDays(6); val e = LocalDate.now().plusWeeks(offset.toLong()); "$s - $e" }
        "Mes" -> { val m = java.time.YearMonth.now().plusMonths(offset.toLong()); val meses = listOf("Enero","Febrero","Marzo","Abril","Mayo","Junio","Julio","Agosto","Septiembre","Octubre","Noviembre","Diciembre"); "${meses[m.monthValue - 1]} ${m.year}" }
        else -> "${LocalDate.now().year + offset}"
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        // Going back has no lower limit. Each tap passes offset - 1 to the caller, which must feed
        // the new value back in as offset for the label to change.
        IconButton(onClick = { onOffsetChange(offset - 1) }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.KeyboardArrowLeft, contentDescription = "Anterior", modifier = Modifier.size(20.dp), tint = AppColors.textSecondary)
        }
        Surface(shape = RoundedCornerShape(8.dp), color = AppColors.surfaceAlt) {
            Text(text = label, color = AppColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // Forward is enabled only while offset is negative, and the click checks this again. So
        // this bar never raises offset above 0, and never shows a period after the current one.
        IconButton(onClick = { if (offset < 0) onOffsetChange(offset + 1) }, enabled = offset < 0, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.KeyboardArrowRight, contentDescription = "Siguiente", modifier = Modifier.size(20.dp), tint = if (offset < 0) AppColors.textSecondary else AppColors.textSecondary)
        }
        // The "Hoy" chip shows only away from the current period. It resets the offset to 0 in one
        // step, however far back the user went.
        if (offset != 0) {
            Spacer(Modifier.width(8.dp))
            // The chip background is picked by comparing the theme id with DARK; every other theme
            // gets the light color.
            Surface(shape = RoundedCornerShape(6.dp), color = if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF1B2129) else Color(0xFFFFF3EB), modifier = Modifier.clickable { onOffsetChange(0) }) {
                Text("Hoy", color = AppColors.accentLink, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
            }
        }
    }
}

// Dialog for voiding a sale: a title with the customer and total, a reason field and the
// customer's RUT, name and email fields, plus the cancel and confirm buttons.
@Composable
fun VoidSaleDialog(
    sale: RecentSaleSummary,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String, String) -> Unit,
    loading: Boolean,
) {
    // The four fields start empty whenever the dialog enters composition and live only here. They
    // reach onConfirm as typed, untrimmed, in the order reason, RUT, name, email.
    var reason by remember { mutableStateOf("") }
    var customerRut by remember { mutableStateOf("") }
    var customerName by remember { mutableStateOf("") }
    var customerEmail by remember { mutableStateOf("") }

    // Both buttons are disabled while loading. Confirm checks nothing else, so an empty reason can
    // reach onConfirm here. The overload that takes loading first disables confirm until the
    // reason is non-blank.
    AlertDialog(
        // The dialog cannot be dismissed while the void request is running
        onDismissRequest = { if (!loading) onDismiss() },
        confirmButton = {
            Button(
                onClick = { onConfirm(reason, customerRut, customerName, customerEmail) },
                enabled = !loading,
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("Anular")
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                enabled = !loading,
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("Cancelar")
            }
        },
        title = {
            Column {
                Text(
                    "Anular venta",
                    color = Color(0xFFC62828),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A blank customer name falls back to "Cliente"; the total comes from totalCents
                // through formatCurrency.
                Text(
                    "${sale.customerName.ifBlank { "Cliente" }} - ${formatCurrency(sale.totalCents)}",
                    color = AppColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each field is singleLine, so Enter never puts a line break into the values sent
                // to onConfirm.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    label = { Text("Motivo") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                )
                OutlinedTextField(
                    value = customerRut,
                    onValueChange = { customerRut = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    label = { Text("RUT cliente") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                )
                OutlinedTextField(
                    value = customerName,
                    onValueChange = { customerName = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    label = { Text("Nombre cliente") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                )
                OutlinedTextField(
                    value = customerEmail,
                    onValueChange = { customerEmail = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    label = { Text("Email cliente") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                )
            }
        },
    )
}

/**
 * Shows a summary of one sale and lets the user reprint its receipt on the configured boleta
 * printer, with the sale's emission (folio, timbre) read from the server. The connection
 * parameters default to empty strings, so callers must pass real values for a reprint to work.
 */
@Composable
fun ReprintReceiptDialog(
    sale: RecentSaleSummary,
    businessName: String = "",
    apiBaseUrl: String = "",
    accessToken: String = "",
    businessId: String = "",
    footerText: String = "",
    onDismiss: () -> Unit,
) {
    // taxCents is used as stored. The subtotal is clamped so a negative value reads as 0, which
    // also hides the Subtotal row below.
    val taxCents   = sale.taxCents
    val subtotal   = sale.subtotalCents.coerceAtLeast(0L)
    // Discount is whatever the item lines add up to beyond the charged total
    val discount   = if (sale.items.isNotEmpty()) {
        // Worked example: item lines of 10000 and 5000 cents sum to 15000; with totalCents 13500
        // the diff is 1500, shown as a discount. When the lines sum to the total or less, or there
        // are no items, the discount is 0 and its row is hidden.
        val itemsTotal = sale.items.sumOf { it.totalPriceCents }
        val diff = itemsTotal - sale.totalCents
        if (diff > 0L) diff else 0L
    } else 0L

    // These states are kept as MutableState objects, not only as delegated vars, because
    // reprintReceiptBoleta receives the objects and writes the printing flag and result message
    // into them from the background job. The delegates below read the same objects, so those
    // writes recompose this dialog.
    val printingState    = remember { mutableStateOf(false) }
    val printResultState = remember { mutableStateOf<String?>(null) }
    var printing      by printingState
    var printResult   by printResultState
    val coroutineScope = rememberCoroutineScope()

    // Setting printing first disables the Reimprimir button at once, so a tap starts one job.
    // Clearing printResult hides the previous success or error message while the new attempt runs.
    fun doReprint() {
        printing    = true
        printResult = null
        // Runs on ErpIo.scope rather than the composition-bound scope, so leaving the dialog does
        // not by itself cancel the print job. The receipt goes to the configured boleta printer:
        // the electronic boleta with folio and timbre when the sale was emitted, else an internal
        // document; the outcome lands in printResult and printing is cleared either way.
        ErpIo.scope.launch {
            // The clamped subtotal and taxCents computed above are passed on, so the receipt uses
            // the same figures the dialog shows.
            reprintReceiptBoleta(
                apiBaseUrl, accessToken, businessId, sale, businessName,
                subtotal, taxCents, footerText, printResultState, printingState,
            )
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(8.dp),
                ) { Text("Cerrar") }
                // doReprint is a local function passed by reference. While printing is true the
                // button is disabled and shows a small spinner instead of the icon and label.
                Button(
                    onClick = ::doReprint,
                    enabled = !printing,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor         = Color(0xFF16212B),
                    ),
                ) {
                    if (printing) {
                        CircularProgressIndicator(
                            modifier    = Modifier.size(14.dp),
                            color       = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            imageVector        = Icons.Default.Print,
                            contentDescription = null,
                            modifier           = Modifier.size(14.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("Reimprimir")
                    }
                }
            }
        },
        title = {
            Column {
                // The title uses the last six characters of the id, upper-cased; an id shorter
                // than six is shown whole, as takeLast returns the full string.
                Text(
                    text       = "Boleta #${sale.id.takeLast(6).uppercase()}",
                    fontSize   = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // createdAt is passed to formatIsoToChilean as stored.
                Text(
                    text     = formatIsoToChilean(sale.createdAt),
                    color    = AppColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {

                // ── Metadata ──────────────────────────────────────────────────────
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = AppColors.surfaceAlt,
                ) {
                    Column(
                        modifier   = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // A blank customer shows "General" and a blank payment method or
                        // salesperson shows a dash. siteName is shown as is, even when blank.
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text("Cliente", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(sale.customerName.ifBlank { "General" }, fontSize = 12.sp)
                        }
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text("Pago", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(sale.paymentMethod.ifBlank { "—" }, fontSize = 12.sp)
                        }
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text("Vendedor", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(sale.salespersonName.ifBlank { "—" }, fontSize = 12.sp)
                        }
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text("Negocio", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(sale.siteName, fontSize = 12.sp)
                        }
                    }
                }

                // ── Barcode interno ───────────────────────────────────────────────
                if (sale.saleBarcode.isNotBlank()) {
                    // This row appears only for a non-blank saleBarcode. It uses monospace and
                    // extra letter spacing so each character stays distinct.
                    Surface(shape = RoundedCornerShape(6.dp), color = AppColors.border) {
                        Row(
                            modifier              = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment     = Alignment.CenterVertically,
                        ) {
                            Text(
                                text          = sale.saleBarcode,
                                color         = AppColors.textPrimary,
                                fontSize      = 13.sp,
                                fontWeight    = FontWeight.Bold,
                                fontFamily    = FontFamily.Monospace,
                                letterSpacing = 2.sp,
                            )
                        }
                    }
                }

                // ── Items ─────────────────────────────────────────────────────────
                if (sale.items.isNotEmpty()) {
                    // The item table appears only when the sale carries item lines; otherwise the
                    // else branch shows only itemCount.
                    Text(
                        text       = "Detalle",
                        fontWeight = FontWeight.SemiBold,
                        fontSize   = 13.sp,
                        color      = if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFFE7EDF3) else Color(0xFF16212B),
                    )
                    Surface(
                        shape  = RoundedCornerShape(8.dp),
                        color  = Color(0xFFFAFAFA),
                        border = BorderStroke(1.dp, AppColors.border),
                    ) {
                        Column(
                            modifier            = Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Cabecera
                            Row(
                                modifier              = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment     = Alignment.Top,
                            ) {
                                // The header widths of 36, 60 and 60 dp match the item columns
                                // below, so titles and values line up. The product column takes
                                // the remaining width through weight.
                                Text("Producto", modifier = Modifier.weight(1f),
                                    color = AppColors.textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text("Cant", modifier = Modifier.width(36.dp),
                                    color = AppColors.textSecondary, fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                                Text("P. unit", modifier = Modifier.width(60.dp),
                                    color = AppColors.textSecondary, fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                                Text("Total", modifier = Modifier.width(60.dp),
                                    color = AppColors.textSecondary, fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                            }
                            HorizontalDivider(thickness = 0.5.dp, color = AppColors.border)
                            // There is one row per item line. Long product names are cut to one
                            // line with an ellipsis, blank names show "Item", the quantity goes
                            // through formatQty, and both prices are cents formatted by
                            // formatCurrency.
                            sale.items.forEach { item ->
                                Row(
                                    modifier              = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment     = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text     = item.productName.ifBlank { "Item" },
                                        modifier = Modifier.weight(1f),
                                        color    = AppColors.textPrimary,
                                        fontSize = 12.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    Text(formatQty(item.quantity),
                                        modifier = Modifier.width(36.dp),
                                        color    = AppColors.textSecondary,
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End)
                                    Text(formatCurrency(item.unitPriceCents),
                                        modifier = Modifier.width(60.dp),
                                        color    = AppColors.textSecondary,
                                        fontSize = 11.sp,
                                        textAlign = TextAlign.End)
                                    Text(formatCurrency(item.totalPriceCents),
                                        modifier  = Modifier.width(60.dp),
                                        fontSize  = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        textAlign = TextAlign.End)
                                }
                            }
                        }
                    }
                } else {
                    // Fallback for a sale without item lines: only the count the sale reports.
                    Text(
                        text     = "${sale.itemCount} artículo(s)",
                        color    = AppColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }

                HorizontalDivider(color = AppColors.border)

                // ── Totales ───────────────────────────────────────────────────────
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each optional row shows only for a positive amount. The Total row always
                    // shows and uses sale.totalCents as stored, not a sum of the rows above it.
                    if (subtotal > 0L) {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text("Subtotal", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(formatCurrency(subtotal), fontSize = 12.sp)
                        }
                    }
                    if (taxCents > 0L) {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            // The percentage in this label is fixed text; the amount is
                            // sale.taxCents.
                            Text("IVA (19%)", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(formatCurrency(taxCents), fontSize = 12.sp)
                        }
                    }
                    if (discount > 0L) {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text("Descuento", color = Color(0xFF2E7D32), fontSize = 12.sp)
                            Text("-${formatCurrency(discount)}", color = Color(0xFF2E7D32), fontSize = 12.sp)
                        }
                    }
                    HorizontalDivider(color = AppColors.border)
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                        Text("Total", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            text       = formatCurrency(sale.totalCents),
                            color      = AppColors.accent,
                            fontSize   = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // ── Estado ────────────────────────────────────────────────────────
                val statusBg = when (sale.status) {
                    "PAID"      -> if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFE8F5E9)
                    "FULFILLED" -> if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFE8F5E9)
                    "CANCELLED" -> if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFFFEBEE)
                    else        -> AppColors.surfaceAlt
                }
                // PAID and FULFILLED share the same colors and CANCELLED has its own. Any other
                // status shows its raw code on surfaceAlt with a separate text color, so an
                // unlisted status still renders. In the dark theme all three known statuses share
                // one background.
                val statusLabel = when (sale.status) {
                    "PAID"      -> "Pagada"
                    "FULFILLED" -> "Completada"
                    "CANCELLED" -> "Anulada"
                    else        -> sale.status
                }
                val statusColor = when (sale.status) {
                    "PAID"      -> Color(0xFF285945)
                    "FULFILLED" -> Color(0xFF285945)
                    "CANCELLED" -> Color(0xFFC62828)
                    else        -> Color(0xFF7D5A0B)
                }
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment     = Alignment.CenterVertically,
                ) {
                    Surface(shape = RoundedCornerShape(6.dp), color = statusBg) {
                        Text(
                            text       = statusLabel,
                            modifier   = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            color      = statusColor,
                            fontSize   = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // The footer shows the last eight characters of the id, not upper-cased, while
                    // the title shows six, upper-cased.
                    Text(
                        text     = "ID: ${sale.id.takeLast(8)}",
                        color    = AppColors.textSecondary,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }

                // ── Resultado impresión ───────────────────────────────────────────
                printResult?.let { msg ->
                    val isOk = msg.contains("reimpres")
                    // Success is detected only by the substring "reimpres" in the message, so the
                    // green styling depends on the wording reprintReceiptBoleta writes. Any other
                    // message, including an empty one, is styled as a warning.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = when {
                            // The dark theme uses one background for both outcomes; there, only
                            // the icon and the text color tell success from failure.
                            isOk && UiThemeState.themeId == AppThemeId.DARK -> Color(0xFF273140)
                            isOk                                            -> Color(0xFFE8F5E9)
                            UiThemeState.themeId == AppThemeId.DARK         -> Color(0xFF273140)
                            else                                            -> Color(0xFFFFEBEE)
                        },
                    ) {
                        Row(
                            modifier          = Modifier.fillMaxWidth().padding(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector        = if (isOk) Icons.Default.Check else Icons.Default.Warning,
                                contentDescription = null,
                                modifier           = Modifier.size(14.dp),
                                tint               = if (isOk) Color(0xFF287A4A) else Color(0xFFC62828),
                            )
                            Text(
                                text     = msg,
                                color    = if (isOk) Color(0xFF287A4A) else Color(0xFFC62828),
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Collects the cash received against a total given in cents. The typed amount is in whole units,
 * so the dialog compares it with totalCents / 100.0. Confirm passes the received amount back in
 * cents.
 */
@Composable
fun CashPaymentDialog(
    totalCents: Long, onConfirm: (Long) -> Unit, onDismiss: () -> Unit,
) {
    // The typed text starts empty each time the dialog enters composition and is rebuilt into
    // numbers on every recomposition.
    var paidText by remember { mutableStateOf("") }
    val totalCLP = totalCents / 100.0
    // Text that does not parse as a double, including empty text, counts as 0.0. Example:
    // totalCents 1250000 gives totalCLP 12500.0, and typing "20000" gives vuelto 7500.0.
    val paidAmount = paidText.toDoubleOrNull() ?: 0.0
    val vuelto = paidAmount - totalCLP

    // Confirm is enabled once the parsed amount reaches the total; with a total of 0 it is enabled
    // even for empty input. It sends (paidAmount * 100).toLong(), which truncates, so 12500.005
    // becomes 1250000 cents.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Pago en efectivo", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Total: ${formatCurrency(totalCents)}",
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = paidText,
                    onValueChange = { paidText = it },
                    label = { Text("Monto recibido") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                // Quick amount buttons
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                    // Each quick button replaces the typed text with its amount, such as "20000".
                    // The label uses integer division by 1000, so 20000 shows "$20k".
                    listOf(5000, 10000, 20000, 50000).forEach { amount ->
                        OutlinedButton(
                            onClick = { paidText = amount.toString() },
                            modifier = Modifier.weight(1f),
                            contentPadding = ButtonDefaults.ContentPadding,
                            shape = RoundedCornerShape(8.dp)
                        ) { Text("$${amount/1000}k", style = MaterialTheme.typography.labelSmall, fontSize = androidx.compose.ui.unit.TextUnit(11f, androidx.compose.ui.unit.TextUnitType.Sp)) }
                    }
                }
                // The shortfall line shows only for a positive amount below the total. With a
                // total of 12500.0 and 10000 typed, it shows formatCurrency(250000).
                if (paidAmount > 0 && paidAmount < totalCents/100.0) {
                    Text("Faltan ${formatCurrency(((totalCents/100.0 - paidAmount)*100).toLong())}",
                        color = MaterialTheme.colorScheme.error)
                }
                // The change line shows only for a strictly positive difference, so an exact
                // payment shows neither line.
                if (vuelto > 0) {
                    Text("Vuelto: ${formatCurrency((vuelto*100).toLong())}",
                        color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)
                }
            }
                    },
        confirmButton = {
            Button(onClick = { onConfirm((paidAmount * 100).toLong()) },
                enabled = paidAmount >= totalCLP,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945)),
                shape = RoundedCornerShape(8.dp)) { Text("Confirmar") }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(8.dp)) { Text("Cancelar") }
        },
    )
}

/**
 * An overload told apart from the other VoidSaleDialog by its parameters. Confirm here needs a
 * non-blank reason as well as loading being false, and shows a spinner in place of the label while
 * loading. Outside taps call onDismiss even while loading. There is no dismiss button, so
 * onDismissRequest is the only way out besides confirming.
 */
@Composable
fun VoidSaleDialog(
    loading: Boolean, onConfirm: (String, String, String, String) -> Unit, onDismiss: () -> Unit,
) {
    // All four values reset whenever the dialog enters composition.
    var reason by remember { mutableStateOf("") }
    var cRut by remember { mutableStateOf("") }
    var cName by remember { mutableStateOf("") }
    var cEmail by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Anular venta", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Only the reason is checked before confirming. RUT, name and email are passed as
                // typed and may be empty, as the section label marks them optional.
                OutlinedTextField(value = reason, onValueChange = { reason = it },
                    label = { Text("Motivo") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                Text("Datos del cliente (opcional para clientes regulares)",
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                OutlinedTextField(value = cRut, onValueChange = { cRut = it },
                    label = { Text("RUT cliente") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(4.dp))
                OutlinedTextField(value = cName, onValueChange = { cName = it },
                    label = { Text("Razón social / nombre") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(4.dp))
                OutlinedTextField(value = cEmail, onValueChange = { cEmail = it },
                    label = { Text("Correo cliente") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(reason, cRut, cName, cEmail) },
                enabled = reason.isNotBlank() && !loading,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
                shape = RoundedCornerShape(8.dp)) {
                // The spinner replaces the "Anular" label for as long as loading stays true.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Anular", fontWeight = FontWeight.SemiBold)
                }
            }
        },
    )
}

// Content of the cash payment dialog: the total due, the quick-amount buttons,
// the amount input field and the change or shortfall line.
@Composable
private fun CashPaymentDialogContent(
    paid: Double,
    change: Double,
    totalCents: Long,
    paidText: MutableState<String>,
) {
    // paid and change come from the caller; this composable only writes paidText, so the caller
    // must recompute both from the new text for the change panel to follow. Typed input keeps only
    // digits and dots, so signs, commas and letters never reach paidText, though more than one dot
    // can still be entered.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Total a cobrar
        Surface(
            color = androidx.compose.ui.graphics.Color(0xFF285945),
            shape = RoundedCornerShape(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Total a cobrar", color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                Text(
                    formatCurrency(totalCents),
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Quick bill buttons
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Billetes rapidos", color = AppColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each bill sets the text to its amount as plain digits, such as "5000", replacing
                // whatever was typed. The label uses "%,d", so its grouping separator follows the
                // default locale.
                listOf(1000, 2000, 5000, 10000, 20000).forEach { amt ->
                    Surface(
                        modifier = Modifier.weight(1f).clickable { paidText.value = "$amt" },
                        shape = RoundedCornerShape(8.dp),
                        color = AppColors.surfaceAlt,
                        border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.border)
                    ) {
                        Column(
                            Modifier.padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("$${"%,d".format(amt)}", color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // Paid amount input
        OutlinedTextField(
            value = paidText.value,
            onValueChange = { v -> paidText.value = v.filter { it.isDigit() || it == '.' } },
            label = { Text("Monto recibido (\$)") },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold),
            singleLine = true,
            shape = RoundedCornerShape(8.dp)
        )

        // Change display
        if (paid > 0) {
            // The panel shows only once paid is positive. A change of 0 or more shows the change.
            // A negative change shows "Falta" with the absolute amount: change -2500.0 shows
            // "Falta" with formatCurrency(250000).
            Surface(
                color = if (change >= 0)
                    if (UiThemeState.themeId == AppThemeId.DARK) androidx.compose.ui.graphics.Color(0xFF273140)
                    else androidx.compose.ui.graphics.Color(0xFFE8F5E9)
                else
                    if (UiThemeState.themeId == AppThemeId.DARK) androidx.compose.ui.graphics.Color(0xFF273140)
                    else androidx.compose.ui.graphics.Color(0xFFFFEBEE),
                shape = RoundedCornerShape(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The "Vuelto" label stays the same when the payment is short; only its color
                    // switches with the sign of change.
                    Text("Vuelto", color = if (change >= 0) androidx.compose.ui.graphics.Color(0xFF285945) else androidx.compose.ui.graphics.Color(0xFFC62828), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        if (change >= 0) formatCurrency((change * 100).toLong()) else "Falta ${formatCurrency((-change * 100).toLong())}",
                        color = if (change >= 0) androidx.compose.ui.graphics.Color(0xFF285945) else androidx.compose.ui.graphics.Color(0xFFC62828),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
