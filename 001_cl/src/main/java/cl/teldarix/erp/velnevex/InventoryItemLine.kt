/*
 * Shows one inventory item as a compact card: the name on its own line, then a row with the
 * formatted price and the current stock. Whether the item is sold in bulk (granel) decides both
 * how stock is formatted and which unit follows it.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun InventoryItemLine(item: InventoryItemSummary) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Long names are clipped to one line with an ellipsis instead of wrapping.
        Text(
            text = item.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Row(horizontalArrangement = Arrangement.SpaceBetween) {
            // The price is held in cents and formatCurrency turns it into display text.
            Text(
                text = formatCurrency(item.priceCents),
                color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
            // Bulk items pair the stock with weightUnit and others with unit, so the number format
            // and the unit follow the same isGranel flag.
            Text(
                text = "Stock: ${formatQty(item.stock, item.isGranel)} ${if (item.isGranel) item.weightUnit else item.unit}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp
            )
        }
    }
}
