/*
 * Renders the item breakdown of a recent sale as a four-column table: a bold header row for
 * product, quantity, unit price and total, then a thin divider, then one row per item. When the
 * sale has no items, a single placeholder line takes the place of the rows. Item rows reuse the
 * header's column layout: a flexible product column, then fixed 50, 64 and 64 dp columns, so each
 * value sits under its heading. Weighed (granel) items differ in three ways: the quantity carries
 * the weight unit instead of " ud", it is drawn in the accent color and semibold, and a badge
 * built by GranelBadgeContent appears under the product name.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

/** Desglose de ítems (cantidad y precios) de una venta del historial reciente. */
class SaleDetailsContent(private val sale: RecentSaleSummary) {

    /** Called as SaleDetailsContent(sale)() where the detail goes. */
    @Composable
    operator fun invoke() {
        Column(
            modifier =
                Modifier.fillMaxWidth().padding(10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Header column widths and end alignment must stay in step with the item row Texts
            // below; changing one side alone shifts the numbers away from their headings.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "Producto",
                    color = AppColors.textSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "Cant",
                    color = AppColors.textSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(50.dp),
                    textAlign = TextAlign.End,
                )
                Text(
                    text = "P. unit",
                    color = AppColors.textSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(64.dp),
                    textAlign = TextAlign.End,
                )
                Text(
                    text = "Total",
                    color = AppColors.textSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(64.dp),
                    textAlign = TextAlign.End,
                )
            }
            HorizontalDivider(thickness = 0.5.dp, color = AppColors.border)
            // An empty item list still shows the header and divider, followed by this one
            // placeholder line instead of any rows.
            if (sale.items.isEmpty()) {
                Text(
                    text = "Sin detalle de items",
                    color = AppColors.textSecondary,
                    fontSize = 11.sp,
                )
            } else {
                // Each item becomes its own Row with the same SpaceBetween arrangement as the
                // header, but centred vertically. This lets a taller left column (name, options,
                // badge) sit against single-line numeric cells.
                sale.items.forEach { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives this column whatever width is left after the fixed 178
                        // dp (50 + 64 + 64) of the numeric columns. On narrow screens the name and
                        // options therefore shrink and ellipsize rather than pushing the numbers
                        // out.
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A name that is empty or only whitespace is shown as "Item", so the
                            // row never has an empty first cell.
                            Text(
                                text =
                                    item.productName.ifBlank { "Item" },
                                color = AppColors.textPrimary,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The option line is added only when there is visible text, so items
                            // without options keep a single-line name cell.
                            if (item.optionSummary.isNotBlank()) {
                                Text(
                                    text = item.optionSummary,
                                    color = AppColors.textSecondary,
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            if (item.isGranel) {
                                // The badge fill is picked from UiThemeState at composition time.
                                // One fixed color is used for AppThemeId.DARK and another for
                                // every other theme id.
                                Surface(
                                    modifier = Modifier.padding(top = 2.dp),
                                    shape = RoundedCornerShape(4.dp),
                                    color =
                                        if (UiThemeState.themeId == AppThemeId.DARK) {
                                            Color(0xFF1B2129)
                                        } else {
                                            Color(0xFFFFF3EB)
                                        },
                                ) {
                                    GranelBadgeContent(item)
                                }
                            }
                        }
                        // For a granel item with a blank weightUnit, this yields formatQty's text
                        // plus " kg". With weightUnit "g" it yields that text plus " g". For any
                        // non-granel item the suffix is always " ud".
                        val qtyText = formatQty(item.quantity) +
                                if (item.isGranel) " ${item.weightUnit.ifBlank { "kg" }}" else " ud"
                        Text(
                            text = qtyText,
                            color = if (item.isGranel) AppColors.accent else AppColors.textSecondary,
                            fontSize = 11.sp,
                            fontWeight = if (item.isGranel) FontWeight.SemiBold else FontWeight.Normal,
                            modifier = Modifier.width(50.dp),
                            textAlign = TextAlign.End,
                        )
                        // The *Cents fields are passed to formatCurrency unchanged, in both this
                        // column and the total column.
                        Text(
                            text = formatCurrency(item.unitPriceCents),
                            color = AppColors.textSecondary,
                            fontSize = 11.sp,
                            modifier = Modifier.width(64.dp),
                            textAlign = TextAlign.End,
                        )
                        Text(
                            text = formatCurrency(item.totalPriceCents),
                            color = AppColors.textPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.width(64.dp),
                            textAlign = TextAlign.End,
                        )
                    }
                }
            }
        }
    }
}

/** Etiqueta "Granel" de una línea de pesaje. */
@Composable
private fun GranelBadgeContent(item: SaleDetailItem) {
    // Uses the same blank-to-"kg" fallback as the quantity column, so the badge and the quantity
    // always name the same unit.
    Text(
        text = "Granel · ${item.weightUnit.ifBlank { "kg" }}",
        color = AppColors.accent,
        fontSize = 9.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
    )
}
