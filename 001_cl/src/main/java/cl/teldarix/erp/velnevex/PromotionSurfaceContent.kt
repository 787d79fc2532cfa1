/*
 * Lays out the body of a promotion card. A clickable column holds a top row with the name, an
 * optional description and a discount chip, then a notice when the payment method is not allowed.
 * Tapping anywhere in the column passes the promotion id to onTogglePromo. The chip is never
 * marked selected and does nothing on click.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.format.formatCurrency

class PromotionSurfaceContent(
    private val applied: Boolean,
    private val onTogglePromo: (Any) -> Unit,
    private val promo: Promotion,
    private val paymentAllowed: Boolean,
    private val paymentMethod: String,
) {
    @Composable
    operator fun invoke() {
        // Because clickable comes before padding, the 14 dp padding area also responds to taps.
        Column(Modifier.clickable { onTogglePromo(promo.id) }.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column the width left after the chip, so long names
                // are cut with an ellipsis instead of pushing the chip aside.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = promo.name,
                        color = CbInk,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Blank descriptions, including whitespace-only ones, are skipped rather than
                    // drawn as an empty line.
                    if (promo.description.isNotBlank()) {
                        Text(
                            text = promo.description,
                            color = CbMuted,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Percentage values are truncated to an integer, for example 12.7 shows as -12%.
                // Other types multiply value by 100 and truncate it to a Long before
                // formatCurrency, for example 15.5 becomes 1550.
                val text =
                    "-${if (promo.type == PromotionType.PERCENTAGE) "${promo.value.toInt()}%" else formatCurrency((promo.value * 100).toLong())}"
                FilterChip(
                    selected = false,
                    onClick = {},
                    label = { Text(text) },
                )
            }
            // The notice appears only when paymentAllowed is false, and the card stays clickable
            // either way.
            if (!paymentAllowed) {
                Spacer(Modifier.height(8.dp))
                // replaceFirstChar(Char::titlecase) capitalizes only the first character, for
                // example cash shows as Cash.
                Text(
                    text = "No aplica para este medio de pago (${paymentMethod.replaceFirstChar(Char::titlecase)})",
                    color = CbMuted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
