package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency

/**
 * Renders one sale line. selectedItems holds the (item, quantity) pairs shared with the caller.
 * qty is this row's quantity, in grams when item.isGranel and in units otherwise.
 */
class SaleItemRowContent(
    private val item: InventoryItemSummary,
    private val qty: Int,
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Nombre y precio
            Column(modifier = Modifier.weight(1f)) {
                // The column's weight gives the name only the space left after the controls, so a
                // long name is cut with an ellipsis instead of pushing the buttons off the row.
                Text(item.name, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Uses the same kg/g rule as the quantity label. For example, 1500 shows "1.5kg",
                // 1000 shows "1.0kg" because the value is a Double, and 999 shows "999g".
                val priceText = if (item.isGranel) {
                    // Granel: precio y cantidad en kg o g
                    if (qty >= 1000) "${formatCurrency(item.priceCents)} · ${qty/1000.0}kg" else "${formatCurrency(item.priceCents)} · ${qty}g"
                } else {
                    // Item unitario: precio por unidad
                    "${formatCurrency(item.priceCents)} c/u"
                }
                Text(priceText, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Controles
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Decremento - 26dp con centrado
                Button(
                    onClick = DecrementSaleItem(item, qty, selectedItems),
                    modifier = Modifier.size(26.dp),
                    contentPadding = PaddingValues(0.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFE53935)
                    )
                ) { }

                // Cantidad
                val labelText = if (item.isGranel) {
                    // Mostrar en kg si >= 1000g, de lo contrario en g
                    if (qty >= 1000) {
                        // Dividing by 1000.0 keeps the fraction, whereas integer division would
                        // turn 1500 into 1.
                        val kg = qty / 1000.0
                        "${kg}kg"
                    } else {
                        "${qty}g"
                    }
                } else {
                    qty.toString()
                }
                // The minimum width stops the buttons from shifting when the label shrinks to a
                // single digit.
                Text(
                    text = labelText,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.widthIn(min = 20.dp)
                )

                // Incremento - 26dp con centrado
                Button(
                    onClick = IncrementSaleItem(selectedItems, item, qty),
                    modifier = Modifier.size(26.dp),
                    contentPadding = PaddingValues(0.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF2E7D4A)
                    )
                ) { }
            }
        }
    }
}
