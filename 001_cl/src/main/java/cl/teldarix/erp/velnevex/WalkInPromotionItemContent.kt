/*
 * Draws one promotion as a row: a tag icon in a mint circle, then the promotion's name, short
 * label, optional payment-method hint and description, then an apply or applied control at the
 * end. The caller supplies whether the promotion is applied and whether the current payment method
 * qualifies, and receives the promotion back through the toggle callback.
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own; the same callback is used both to apply and to remove the promotion.
 */
@Composable
internal fun WalkInPromotionItem(
    p: Promotion,
    paymentMethod: String,
    applied: Boolean,
    paymentAllowed: Boolean,
    onTogglePromo: (Promotion) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(42.dp)
                .background(CbMint, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.LocalOffer, contentDescription = null, tint = CbInk, modifier = Modifier.size(20.dp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(p.name, color = CbInk, fontWeight = FontWeight.Medium, fontSize = 13.sp)
            Text(promoShortLabel(p), color = CbGreenText, fontWeight = FontWeight.Bold, fontSize = 12.sp)
            if (p.paymentMethodDiscounts.isNotEmpty()) {
                // Finds the display label for the current payment method from the entries whose
                // first value matches its code, and falls back to the raw code when no entry
                // matches.
                val paymentLabel = promotionPaymentMethodOptions.firstOrNull { it.first == paymentMethod }?.second ?: paymentMethod
                // If the payment method qualifies, this shows a muted note naming it. Otherwise it
                // lists every accepted method in the danger colour, for example "Usa A o B para
                // aplicar" for two discounts. The remembered transform keeps one lambda instance
                // across recompositions.
                Text(
                    if (paymentAllowed) "Descuento para $paymentLabel" else "Usa ${
                        p.paymentMethodDiscounts.joinToString(
                            " o ",
                            transform = remember {
                                { discount: PromotionPaymentDiscountSummary ->
                                    promotionPaymentMethodOptions.firstOrNull { it.first == discount.method }?.second
                                        ?: discount.method
                                }
                            }
                        )
                    } para aplicar",
                    color = if (paymentAllowed) CbMuted else CbDanger,
                    fontSize = 10.sp,
                    maxLines = 2
                )
            }
            // A blank description shows no line at all, and a long one is cut to a single line
            // with an ellipsis.
            if (p.description.isNotBlank()) {
                Text(p.description, color = CbMuted, fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        // An applied promotion always shows the pill, even when the payment method does not
        // qualify. An unapplied one shows the button only when the payment method qualifies, so
        // otherwise no control appears.
        if (applied) {
            CbPill("Aplicada", Icons.Default.Check, CbGreenText, onClick = { onTogglePromo(p) })
        } else if (paymentAllowed) {
            CbGhost("Aplicar", onClick = { onTogglePromo(p) }, contentColor = CbGreen)
        }
    }
}
