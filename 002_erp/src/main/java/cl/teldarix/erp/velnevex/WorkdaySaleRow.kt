/*
 * Renders one sale from a workday's detail as a single full-width row. A left column shows the
 * customer name, then a line with the payment method, the optional attendant and the item count. A
 * right column shows the total and the creation time. The class only wraps one sale, and its
 * composable invoke operator emits the row.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Calling an instance with () runs invoke, so that call must come from inside a composable
 * function.
 */
internal class WorkdaySaleRow(
    private val sale: WorkdayDetailSale
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes this column take whatever width is left once the unweighted right
            // column has been measured, so the amount and time are never squeezed out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank or whitespace-only name falls back to the literal "Venta".
                Text(
                    text = sale.customerName.ifBlank { "Venta" },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = sale.paymentMethod,
                        color = AppColors.textSecondary,
                        fontSize = 11.sp
                    )
                    // The attendant segment, with its leading dot, is dropped when the name is
                    // blank. The payment method is shown even when it is empty.
                    if (sale.attendedBy.isNotBlank()) {
                        Text(
                            text = "· ${sale.attendedBy}",
                            color = AppColors.textSecondary,
                            fontSize = 11.sp
                        )
                    }
                    // The count is printed as it stands, so 1 reads "· 1 items".
                    Text(
                        text = "· ${sale.itemCount} items",
                        color = AppColors.textSecondary,
                        fontSize = 11.sp
                    )
                }
            }
            // Both texts in this column align to its end edge.
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = formatCurrency(sale.totalCents),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = formatIsoToChilean(sale.createdAt),
                    color = AppColors.textSecondary,
                    fontSize = 10.sp
                )
            }
        }
    }
}
