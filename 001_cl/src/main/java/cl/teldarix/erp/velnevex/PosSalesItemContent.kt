/*
 * Renders one inventory item as a compact horizontal row, with a 44 dp thumbnail tile on the left
 * and, on the right, the item's name above a line pairing its formatted price with its stock
 * quantity and unit.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors

import coil3.compose.AsyncImage

/**
 * Stateless: everything shown comes from the two parameters, with the image URL arriving as a
 * separate, already resolved argument.
 */
@Composable
fun PosSalesItemContent(resolvedImageUrl: String, item: InventoryItemSummary) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile keeps a fixed 44 dp footprint and a border-colored rounded background, so rows
        // line up whether an image or the fallback icon is drawn.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(AppColors.border, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A blank or whitespace-only URL skips the image load entirely and shows the icon
            // instead.
            if (resolvedImageUrl.isNotBlank()) {
                // Crop scales the image to fill the square and trims the overflow, avoiding
                // letterbox bars.
                AsyncImage(
                    model = resolvedImageUrl,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Inventory,
                    contentDescription = item.name,
                    modifier = Modifier.size(20.dp),
                    tint = AppColors.textSecondary,
                )
            }
        }
        // Weight takes whatever width remains after the tile and the 8 dp spacing, so a long name
        // is clipped here instead of squeezing the tile.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.name,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // SpaceBetween pins the price to the left edge and the stock text to the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = formatCurrency(item.priceCents),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The same flag drives both the quantity format and the unit label: weightUnit
                // when isGranel is true, unit otherwise.
                Text(
                    text = "Stock: ${formatQty(item.stock, item.isGranel)} ${if (item.isGranel) item.weightUnit else item.unit}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
