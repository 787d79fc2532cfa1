/*
 * Draws one combo row of a lazy list as a rounded, clickable card, where tapping the card adds
 * that combo through onAddCombo. The card body goes to WalkInPromotionsComboItem, along with a
 * colour picked from the combo kind and a saving percent worked out from the normal and actual
 * prices in cents.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class ComboListItem(
    private val items: List<ComboSummary>,
    private val onAddCombo: (ComboSummary) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // index must be a valid position in items, or this throws.
        val combo = items[index]
        val kindColor = comboKindColor(combo.kind)
        val pct = comboSavingPercent(combo.normalPriceCents, combo.priceCents)
        // Keyed on onAddCombo and combo, so the same click lambda is reused across recompositions
        // until one of them changes.
        val onClick = remember(onAddCombo, combo) { { onAddCombo(combo) } }
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(16.dp),
            color = CbCardBg,
        ) {
            WalkInPromotionsComboItem(
                combo = combo,
                onAddCombo = onAddCombo,
                kindColor = kindColor,
                pct = pct,
            )()
        }
    }
}
