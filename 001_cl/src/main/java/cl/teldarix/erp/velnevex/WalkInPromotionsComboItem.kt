/*
 * Renders one combo row for the walk-in promotions list: a circle whose colour and icon come from
 * the combo's kind, the name with a kind badge, an item summary, a price line and an add pill. The
 * caller builds the class with the combo, an add callback, a kind colour and a discount percentage
 * computed elsewhere, then calls the instance from a composable scope. Everything drawn comes from
 * these constructor values, and tapping the pill hands the same combo back to onAddCombo.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency

/**
 * Invoked as content: WalkInPromotionsComboItem(...)().
 */
internal class WalkInPromotionsComboItem(
    private val combo: ComboSummary,
    private val onAddCombo: (ComboSummary) -> Unit,
    private val kindColor: Color,
    private val pct: Int
) {
    /**
     * Must be called from inside a composable function, since it emits Compose UI directly.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(42.dp).background(comboKindCircle(combo.kind), CircleShape), contentAlignment = Alignment.Center) {
                Icon(comboKindIcon(combo.kind), contentDescription = null, modifier = Modifier.size(20.dp), tint = CbInk)
            }
            // The weight gives this column whatever width is left after the fixed 42 dp circle and
            // the pill, so long text is cut with an ellipsis instead of pushing the pill off the
            // row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = combo.name,
                        color = CbInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The badge tints its background with the kind colour at 12% alpha and draws
                    // the label in the full colour.
                    CbBadge(
                        text = comboKindLabel(combo.kind),
                        bg = kindColor.copy(alpha = 0.12f),
                        fg = kindColor
                    )
                }
                Text(
                    text = combo.itemsSummary,
                    color = CbMuted,
                    fontSize = 10.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(formatCurrency(combo.priceCents), color = CbInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The struck-through normal price appears only when it is higher than the sale
                    // price, e.g. 5990 against 4990 shows both, while equal prices show just one.
                    if (combo.normalPriceCents > combo.priceCents) {
                        Text(
                            text = formatCurrency(combo.normalPriceCents),
                            color = CbMuted,
                            fontSize = 10.sp,
                            textDecoration = TextDecoration.LineThrough
                        )
                    }
                    // pct is not checked against the two prices here; a value of 17 shows "-17%",
                    // and zero or a negative value shows no badge.
                    if (pct > 0) {
                        CbBadge(
                            text = "-$pct%",
                            bg = CbGreenSoft,
                            fg = CbGreenText
                        )
                    }
                }
            }
            // Keyed on the callback and the combo, so recompositions with the same inputs pass
            // CbPill the same lambda instance.
            val onClick = remember(onAddCombo, combo) { { onAddCombo(combo) } }
            CbPill(label = "Agregar", icon = Icons.Default.Add, bg = CbOrange, onClick = onClick)
        }
    }
}
