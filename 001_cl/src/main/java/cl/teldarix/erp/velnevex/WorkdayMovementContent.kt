/*
 * Renders one stock movement as a row with two groups. The left group has a circular badge with a
 * plus or minus icon, the item name, the translated movement type and an optional note. The right
 * group has the signed quantity, the resulting stock and the creation time. isIncoming decides the
 * icon, the badge background, the tint and the sign, and movement supplies every text.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

/**
 * Holds the direction flag and the movement so that a caller can build the row once and then
 * invoke it inside a composition.
 */
internal class WorkdayMovementContent(
    private val isIncoming: Boolean,
    private val movement: WorkdayDetailMovement,
) {

    /**
     * Because invoke is an operator, callers can write WorkdayMovementContent(flag, movement)()
     * from composable code.
     */
    @Composable
    operator fun invoke() {
        // SpaceBetween pushes the left group and the right column to opposite edges of the
        // full-width row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(
                            if (isIncoming) {
                                // In the dark theme both directions get the same background, so
                                // only the light theme tells them apart by badge color.
                                if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFE8F5E9)
                            } else {
                                if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFFFEBEE)
                            },
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (isIncoming) Icons.Default.Add else Icons.Default.Remove,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (isIncoming) Color(0xFF2E7D4A) else Color(0xFFC62828),
                    )
                }
                Column {
                    Text(movement.itemName, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        translateMovementType(movement.type),
                        color = AppColors.textSecondary,
                        fontSize = 11.sp,
                    )
                    // The note appears only when it holds a non-whitespace character, and maxLines
                    // keeps a long note to a single line.
                    if (movement.note.isNotBlank()) {
                        Text(
                            """${movement.note}""",
                            color = AppColors.border,
                            fontSize = 10.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // Only incoming movements get a "+" prefix, so incoming 5 shows "+" followed by
                // formatQty(5); any minus sign on outgoing rows must come from formatQty or the
                // value itself.
                Text(
                    "${if (isIncoming) "+" else ""}${formatQty(movement.quantity)}",
                    color = if (isIncoming) Color(0xFF2E7D4A) else Color(0xFFC62828),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // resultingStock goes straight into the template and is not passed through
                // formatQty.
                Text(
                    "Stock: ${movement.resultingStock}",
                    color = AppColors.textSecondary,
                    fontSize = 11.sp,
                )
                Text(
                    formatIsoToChilean(movement.createdAt),
                    color = AppColors.textSecondary,
                    fontSize = 10.sp,
                )
            }
        }
    }
}
