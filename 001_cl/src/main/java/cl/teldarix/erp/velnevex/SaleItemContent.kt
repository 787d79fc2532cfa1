/*
 * Renders one entry of a recent-sales list from a RecentSaleSummary: a clickable header with a
 * short ID, a status badge, the site, customer, barcode, total, item count and date, plus an
 * optional detail panel with full ID, payment, totals, item lines and action buttons. It keeps no
 * state of its own and only writes into three MutableState holders owned by the caller.
 * expandedSaleId is toggled by the header click, while reprintTarget and voidSaleTarget receive
 * the sale when the user asks for a reprint or a void. The panel follows isExpanded rather than
 * reading expandedSaleId, so a click takes visible effect only once the caller recomputes
 * isExpanded from the new id.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

/**
 * isExpanded decides what is drawn, and the three MutableState parameters are only written, never
 * read. Any reaction to a click, such as opening a dialog, therefore happens in the caller that
 * observes those holders.
 */
@Composable
internal fun SaleItemContent(
    sale: RecentSaleSummary,
    isExpanded: Boolean,
    expandedSaleId : MutableState<String?>,
    reprintTarget : MutableState<RecentSaleSummary?>
,
    voidSaleTarget : MutableState<RecentSaleSummary?>
) {
        // The header row's click stores null when this sale is already open and sale.id otherwise,
        // so the holder keeps at most one id. With sale A open, tapping sale B replaces A's id
        // with B's, and tapping A again clears the holder.
        Column {
            // ── Fila cabecera (click para expandir) ───────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expandedSaleId.value = if (isExpanded) null else sale.id }
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Izquierda: ID + estado + sitio
                Column(modifier = Modifier.weight(1f)) {
                    // The ID and the status badge sit side by side with an 8 dp gap, and the site,
                    // customer and barcode lines stack under them.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // takeLast(6) shows only the tail of the id. For example, "abc123456789"
                        // becomes "Venta #456789", and an id shorter than six characters is shown
                        // whole.
                        Text(
                            text = "Venta #${sale.id.takeLast(6)}",
                            color = AppColors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The badge background is chosen from the raw status string, and
                        // UiThemeState.themeId is read during composition. In the dark theme PAID,
                        // FULFILLED, CANCELLED and VOIDED share one background, so only the text
                        // colour below tells them apart. OPEN, PENDING and any unknown status all
                        // fall back to AppColors.surfaceAlt.
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = when (sale.status) {
                                "PAID"      -> if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFE8F5E9)
                                "OPEN"      -> AppColors.surfaceAlt
                                "CANCELLED", "VOIDED" -> if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFFFEBEE)
                                "FULFILLED" -> if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFE8F5E9)
                                "PENDING"   -> AppColors.surfaceAlt
                                else        -> AppColors.surfaceAlt
                            },
                        ) {
                            // Known status codes map to Spanish labels, and an unrecognised code
                            // such as "REFUNDED" is displayed exactly as received. Only PAID,
                            // FULFILLED, CANCELLED and VOIDED get their own text colour, and every
                            // other status uses textPrimary.
                            Text(
                                text = when (sale.status) {
                                    "PAID"      -> "Pagada"
                                    "OPEN"      -> "Abierta"
                                    "CANCELLED", "VOIDED" -> "Anulada"
                                    "FULFILLED" -> "Entregada"
                                    "PENDING"   -> "Pendiente"
                                    else        -> sale.status
                                },
                                color = when (sale.status) {
                                    "PAID"      -> if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF34D399) else Color(0xFF065F46)
                                    "CANCELLED", "VOIDED" -> if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFFFCA5A5) else Color(0xFF991B1B)
                                    "FULFILLED" -> if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF34D399) else Color(0xFF065F46)
                                    else        -> AppColors.textPrimary
                                },
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            )
                        }
                    }
                    // The site name is always rendered, even when it is blank, unlike the customer
                    // and barcode lines below it.
                    Text(sale.siteName, color = AppColors.textSecondary, fontSize = 12.sp)
                    // isNotBlank also treats a whitespace-only name as absent, so no empty line is
                    // added for it.
                    if (sale.customerName.isNotBlank()) {
                        Text(sale.customerName, color = AppColors.textSecondary, fontSize = 12.sp)
                    }
                    // saleBarcode bajo el nombre del cliente
                    if (sale.saleBarcode.isNotBlank()) {
                        // The wider letterSpacing spreads the barcode characters apart so the code
                        // reads apart from the customer name above it.
                        Text(
                            text = sale.saleBarcode,
                            color = AppColors.textSecondary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 1.5.sp,
                        )
                    }
                }

                // Derecha: total + items + fecha
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The header shows totalCents, the same figure as the final "Total" rows in
                    // the expanded panel, not grandTotalCents.
                    Text(
                        text = formatCurrency(sale.totalCents),
                        color = AppColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The count comes from the summary's itemCount field rather than from
                    // sale.items, so it still shows when the item list is empty.
                    Text("${sale.itemCount} items", color = AppColors.textSecondary, fontSize = 11.sp)
                    // The date line is added only when createdAt is non-null, and the let block
                    // passes the non-null value to the formatter.
                    sale.createdAt?.let {
                        Text(formatIsoToChilean(it), color = AppColors.textSecondary, fontSize = 11.sp)
                    }
                }

                // ── Botón de reimpresión: oculto si la venta está anulada ──────
                if (sale.status != "CANCELLED" && sale.status != "VOIDED") {
                    // This icon writes the same reprintTarget holder as the "Reimprimir Boleto"
                    // button in the expanded panel, so both routes trigger the same caller
                    // behaviour without the user having to expand the sale first.
                    IconButton(
                        onClick = { reprintTarget.value = sale },
                        modifier = Modifier.size(32.dp),
                    ) {
                        // The icon's contentDescription matches the panel button's label, so
                        // accessibility services announce both reprint controls the same way.
                        Icon(
                            imageVector = Icons.Default.Receipt,
                            contentDescription = "Reimprimir Boleto",
                            tint = AppColors.textSecondary,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }

                // The arrow flips 180 degrees when expanded. Because the rotation is applied in
                // graphicsLayer at draw time, it does not change the icon's measured size or the
                // header layout.
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    tint = AppColors.textSecondary,
                    modifier = Modifier.size(20.dp).graphicsLayer { rotationZ = if (isExpanded) 180f else 0f },
                )
            }

            // ── Panel expandido ───────────────────────────────────────────────
            if (isExpanded) {
                // The divider and the panel below are composed only while isExpanded is true, so
                // nothing from the panel is kept once the sale collapses.
                HorizontalDivider(color = AppColors.border)
                // The panel stacks its sections with 12 dp between them: header grid, optional
                // payment row, totals card, item card and action buttons.
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement  = Arrangement.spacedBy(12.dp),
                ) {
                    // Grid de cabecera
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The full, untruncated id is shown here, which complements the
                        // six-character tail in the header.
                        Column  {
                            Text("ID Completo", color = AppColors.textSecondary, fontSize = 10.sp)
                            Text(sale.id, color = AppColors.textSecondary, fontSize = 12.sp)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text("Fecha y hora", color = AppColors.textSecondary, fontSize = 10.sp)
                            // The same formatter as the header is used here, but createdAt is
                            // passed directly, with no null check around it.
                            Text(formatIsoToChilean(sale.createdAt), color = AppColors.textSecondary, fontSize = 12.sp)
                        }
                    }
                    // The salesperson column is inside this check, so a blank paymentMethod hides
                    // the "Vendedor" line too, even when a salesperson name is present.
                    if (sale.paymentMethod.isNotBlank()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Column  {
                                Text("Metodo de pago", color = AppColors.textSecondary, fontSize = 10.sp)
                                Text(sale.paymentMethod, color = AppColors.textSecondary, fontSize = 12.sp)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text("Vendedor", color = AppColors.textSecondary, fontSize = 10.sp)
                                // ifBlank substitutes "No asignado" for an empty or
                                // whitespace-only salesperson name.
                                Text(sale.salespersonName.ifBlank { "No asignado" }, color = AppColors.textSecondary, fontSize = 12.sp)
                            }
                        }
                    }

                    // Totales
                    Surface(shape = RoundedCornerShape(8.dp), color = AppColors.surfaceAlt) {
                        // The totals card only displays fields supplied by the summary and
                        // computes nothing. Each amount is passed to formatCurrency as a cents
                        // value in the order grand total, tax, discounts, total.
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement  = Arrangement.spacedBy(4.dp),
                        ) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("Total Venta", color = AppColors.textSecondary, fontSize = 12.sp)
                                Text(formatCurrency(sale.grandTotalCents),  color = AppColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            // The IVA row appears only for a strictly positive taxAmountCents, so
                            // zero or negative values omit the row entirely.
                            if (sale.taxAmountCents > 0) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text("IVA", color = AppColors.textSecondary, fontSize = 12.sp)
                                    Text(formatCurrency(sale.taxAmountCents), color = AppColors.textSecondary, fontSize = 12.sp)
                                }
                            }
                            // The discount row is always shown, even for zero. The "(-)" is part
                            // of the label, and discountAmountCents is formatted unchanged, so the
                            // amount itself carries no sign added here.
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("(-) Descuentos", color = AppColors.success, fontSize = 12.sp)
                                Text(formatCurrency(sale.discountAmountCents), color = AppColors.success, fontSize = 12.sp)
                            }
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("Total", color = AppColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Text(formatCurrency(sale.totalCents), color = AppColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    // Detalle de la Venta (Items)
                    Text("Detalle de la venta", color = AppColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    // The item card shows either the item lines or a notice, and in both cases it
                    // ends with a divider and the sale total.
                    Surface(shape = RoundedCornerShape(8.dp), color = AppColors.surfaceAlt) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement  = Arrangement.spacedBy(8.dp),
                        ) {
                            // When sale.items has entries, the rendering is delegated by calling
                            // SaleDetailsContent(sale) and then invoking the value it returns.
                            // Otherwise the Row after else, with its info icon, is the branch that
                            // gets composed.
                            if (sale.items.isNotEmpty()) SaleDetailsContent(sale)() else Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Info,
                                    contentDescription = null,
                                    tint = AppColors.textSecondary,
                                    modifier = Modifier.size(14.dp),
                                )
                                // Without item lines the card shows only this notice and the
                                // sale total.
                                Text(
                                    "Detalle de items no disponible en ventas de prueba",
                                    color = AppColors.textSecondary,
                                    fontSize = 11.sp,
                                )
                            }
                            // The divider and the total row sit outside the if/else, so they
                            // appear whether the item lines or the notice were rendered.
                            HorizontalDivider(color = AppColors.border)
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("Total", color = AppColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                // This repeats totalCents from the totals card, so the item card
                                // shows its own closing total.
                                Text(formatCurrency(sale.totalCents), color = AppColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    // ── Botones de acción ────────────────────────────────────────────
                    // Ocultos si la venta está anulada
                    if (sale.status != "CANCELLED" && sale.status != "VOIDED") {
                        // Both action buttons take weight(1f) and split the row width equally. The
                        // whole row is skipped for CANCELLED and VOIDED sales, the same condition
                        // that hides the header's reprint icon.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment     = Alignment.Top,
                        ) {
                            // "Reimprimir Boleto"
                            OutlinedButton(
                                onClick  = { reprintTarget.value = sale },
                                modifier = Modifier.weight(1f),
                                shape    = RoundedCornerShape(8.dp),
                            ) {
                                // The reprint button sets reprintTarget to this sale, exactly as
                                // the header icon does, and all printing is left to whoever
                                // observes that holder.
                                Icon(Icons.Default.Receipt, null, modifier = Modifier.size(14.dp))
                                // The 4 dp spacer separates the 14 dp icon from the button label,
                                // and the void button uses the same spacing.
                                Spacer(Modifier.width(4.dp))
                                Text("Reimprimir Boleto", fontSize = 11.sp)
                            }
                            // Anular venta
                            OutlinedButton(
                                onClick  = { voidSaleTarget.value = sale },
                                modifier = Modifier.weight(1f),
                                shape    = RoundedCornerShape(8.dp),
                                colors   = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFC62828)),
                                border   = BorderStroke(1.dp, Color(0xFFC62828)),
                            ) {
                                // The void button only stores the sale in voidSaleTarget and does
                                // not cancel anything itself. Its content and border colour is a
                                // fixed literal rather than an AppColors value, so it looks the
                                // same in both themes.
                                Icon(Icons.Default.Cancel, null, modifier = Modifier.size(14.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("Anular Venta", fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
}
