package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState
import kotlinx.coroutines.launch

/**
 * Shows a summary of one sale and lets the user reprint its receipt. The server renders the
 * receipt as a PDF, and this dialog sends those bytes to the local printer. The connection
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
    // Tax is used as stored, while subtotal is clamped to zero or more. Both rows below render
    // only when the value is above zero.
    val taxCents   = sale.taxCents
    val subtotal   = sale.subtotalCents.coerceAtLeast(0L)
    // Discount is whatever the item lines add up to beyond the charged total
    val discount   = if (sale.items.isNotEmpty()) {
        // Example: item lines summing 12000 with a sale total of 10000 give a discount of 2000. If
        // the total exceeds the items sum, the difference is negative and is clamped to 0. With no
        // item lines the discount is always 0.
        val itemsTotal = sale.items.sumOf { it.totalPriceCents }
        val diff = itemsTotal - sale.totalCents
        if (diff > 0L) diff else 0L
    } else 0L

    // Both values survive recomposition. printResult stays null until the first attempt, and while
    // null the result banner is hidden.
    var printing      by remember { mutableStateOf(false) }
    var printResult   by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Sets printing before launching so the button disables at once, and clears the previous
    // result so a stale message is not shown during a retry.
    fun doReprint() {
        printing    = true
        printResult = null
        // Runs on ErpIo.scope rather than the composition-bound scope, so leaving the dialog does
        // not by itself cancel the download or print job.
        ErpIo.scope.launch {
            try {
                // The download must finish before printing starts. If it throws, printPdf is never
                // called and control goes to the catch block.
                val bytes = ErpIo.apiClient.downloadBytes(
                    baseUrl = apiBaseUrl,
                    accessToken = accessToken,
                    path = "/sales/${sale.id}/receipt/print",
                    businessId = businessId,
                )
                // The job title falls back to the last 8 characters of the sale id when there is
                // no barcode, which matches the "ID:" shown in the dialog. Blank payment,
                // salesperson and footer values become null and are dropped by listOfNotNull.
                ErpIo.printerManager.printPdf(
                    pdfBytes = bytes,
                    metadata = PrinterJobMetadata(
                        title = sale.saleBarcode.ifBlank { null } ?: sale.id.takeLast(8),
                        businessName = businessName,
                        createdAt = sale.createdAt,
                        customerName = sale.customerName.ifBlank { "General" },
                        itemCount = sale.itemCount,
                        totalFormatted = formatCurrency(sale.totalCents),
                        barcode = sale.saleBarcode.ifBlank { null },
                        detailLines = listOfNotNull(
                            sale.paymentMethod.ifBlank { null }?.let { "Pago: $it" },
                            sale.salespersonName.ifBlank { null }?.let { "Vendedor: $it" },
                            footerText.ifBlank { null },
                        ),
                    ),
                )
                // The success banner is detected by the word "reimpresa" in this text. Changing
                // this message without updating the check below makes a success render as an
                // error.
                printResult = "✓ Boleta reimpresa"
            } catch (error: Exception) {
                // Any exception becomes the visible message. The fallback text covers exceptions
                // that have no message.
                printResult = error.message ?: "No fue posible reimprimir"
            } finally {
                // Runs on success and failure alike, so the button is always re-enabled after an
                // attempt.
                printing = false
            }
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
                // Disabled while printing so a second tap cannot start a concurrent download and
                // print of the same receipt.
                Button(
                    onClick = ::doReprint,
                    enabled = !printing,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor         = Color(0xFF16212B),
                    ),
                ) {
                    // The spinner replaces both the icon and the label, so the button only shows
                    // progress while a job runs.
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
                // Example: an id ending in "a1b2c3" shows as "Boleta #A1B2C3". An id shorter than
                // 6 characters is shown whole.
                Text(
                    text       = "Boleta #${sale.id.takeLast(6).uppercase()}",
                    fontSize   = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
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
                    // Shown only when the sale has a barcode. It is the same value used as the
                    // print title and barcode.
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
                                // Header widths (weight 1f, 36, 60, 60) must match the widths in
                                // each item row below, or the columns will not line up.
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
                            sale.items.forEach { item ->
                                Row(
                                    modifier              = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment     = Alignment.CenterVertically,
                                ) {
                                    // The name takes the width left over by the fixed columns and
                                    // is cut to one line with an ellipsis, so long names cannot
                                    // push the amounts out of view.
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
                    // Without item lines only the count is shown. The discount is also 0 in this
                    // case, since it is derived from the lines.
                    Text(
                        text     = "${sale.itemCount} artículo(s)",
                        color    = AppColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }

                HorizontalDivider(color = AppColors.border)

                // ── Totales ───────────────────────────────────────────────────────
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A zero subtotal hides the row instead of printing $0.
                    if (subtotal > 0L) {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text("Subtotal", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(formatCurrency(subtotal), fontSize = 12.sp)
                        }
                    }
                    // The 19% is fixed label text. The amount is sale.taxCents as stored and is
                    // not computed from the subtotal.
                    if (taxCents > 0L) {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text("IVA (19%)", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(formatCurrency(taxCents), fontSize = 12.sp)
                        }
                    }
                    // Shown with a leading minus because the discount is stored as a positive
                    // difference.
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
                // Unknown status codes are shown verbatim, with the neutral background and
                // fallback color.
                val statusLabel = when (sale.status) {
                    "PAID"      -> "Pagada"
                    "FULFILLED" -> "Completada"
                    "CANCELLED" -> "Anulada"
                    else        -> sale.status
                }
                // PAID and FULFILLED share a color, so both read as a completed sale.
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
                    // Last 8 characters of the id, the same suffix used as the fallback print
                    // title.
                    Text(
                        text     = "ID: ${sale.id.takeLast(8)}",
                        color    = AppColors.textSecondary,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }

                // ── Resultado impresión ───────────────────────────────────────────
                printResult?.let { msg ->
                    val isOk = msg.contains("reimpresa")
                    // Success is inferred from the message text set in doReprint, not from a
                    // separate flag.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = when {
                            // In the dark theme, success and error share a background. Only the
                            // icon and the text color tell them apart.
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
