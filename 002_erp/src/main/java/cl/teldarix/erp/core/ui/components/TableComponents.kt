/*
 * Draws simple Material 3 tables from plain strings: a rounded placeholder box holding a message,
 * a bold header row, and rounded row cards. The header and the rows give every column weight 1f,
 * so the cells line up only when the header and each row get the same number of columns. Nothing
 * is shared between calls, and each composable draws only from its arguments.
 */
package cl.teldarix.erp.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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

/**
 * Shows the message in a full-width rounded box on AppColors.surfaceAlt, the same background a
 * normal TableRow uses.
 */
@Composable
fun EmptySectionState(message: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = AppColors.surfaceAlt
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
fun TableHeader(columns: List<String>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Every label gets an equal share of the width through weight(1f), and an empty list gives
        // an empty row.
        columns.forEach { col ->
            Text(
                text = col,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
fun TableRow(columns: List<String>, warning: Boolean = false) {
    // The warning flag only swaps the background to a fixed color, and the text styling stays the
    // same.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (warning) Color(0xFFFBF0E5) else AppColors.surfaceAlt
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The first cell may wrap to two lines and the other cells are cut to one line with an
            // ellipsis, while the last cell is semibold. With a single column, index 0 is also
            // lastIndex, so that cell gets both two lines and semibold.
            columns.forEachIndexed { index, value ->
                Text(
                    text = value,
                    modifier = Modifier.weight(1f),
                    maxLines = if (index == 0) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (index == columns.lastIndex) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}
