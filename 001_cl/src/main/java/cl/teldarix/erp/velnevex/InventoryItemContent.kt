/*
 * Draws one inventory summary as a compact vertical card: a fixed rounded block, the name, the
 * price and a row with a coloured stock dot next to the quantity and its unit. The class only
 * holds the item and is called like a composable function, so it must be invoked from within
 * composition. Every value is read from item on each recomposition, and nothing is cached or
 * stored.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors

class InventoryItemContent(
    private val item: InventoryItemSummary,
) {

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Empty 60dp-high full-width block filled with AppColors.border; it has no content of
            // its own and only reserves space above the text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(
                        AppColors.border,
                        RoundedCornerShape(8.dp),
                    ),
            )
            Spacer(Modifier.height(8.dp))
            // Limited to one line with an ellipsis so a long name cannot grow the card's height.
            Text(
                text = item.name,
                fontWeight = FontWeight.Medium,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The price is passed as cents to formatCurrency, which does the conversion and
            // formatting.
            Text(
                text = formatCurrency(item.priceCents),
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
            )
            // The dot turns green only when stock is strictly above the threshold: minimumStock 0
            // gives a threshold of 1, so stock 1 is red and 1.5 is green; minimumStock 5 with
            // stock 5 is also red.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Stock indicator: green above the minimum (at least 1), red otherwise
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            if (item.stock > maxOf(item.minimumStock, 1.0))
                                Color(0xFF63C05B)
                            else
                                Color(0xFFFA6D64),
                            CircleShape,
                        ),
                )
                // isGranel picks both the quantity format and the unit: bulk items show
                // weightUnit, others show unit, joined by one space.
                Text(
                    text = formatQty(item.stock, item.isGranel) + " " + if (item.isGranel) item.weightUnit else item.unit,
                    color = AppColors.textSecondary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
