/*
 * Draws one promotion card for a lazy list position. It reads the promotion at the index, checks
 * whether it is applied and whether the current payment method allows it, and passes those flags
 * to a PromotionSurfaceContent that it creates and invokes inside a Surface.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Renders one promotion card of the walk-in promotions list. */
class PromotionListItem(
    private val items: List<Any?>,
    private val appliedPromoIds: Set<Any>,
    private val paymentMethod: String,
    private val onTogglePromo: (Any) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws ClassCastException if the item is not a Promotion, so items must hold
        // only promotions.
        val promo = items[index] as Promotion
        val applied = promo.id in appliedPromoIds
        // Only the first discount whose method string equals paymentMethod exactly, case included,
        // is taken.
        val paymentDiscount = promo.paymentMethodDiscounts.firstOrNull { it.method == paymentMethod }
        // A promotion without payment method discounts applies to every payment method
        val paymentAllowed = promo.paymentMethodDiscounts.isEmpty() || paymentDiscount != null
        // Applied cards get the soft green background and a 1.5 dp green border; others get the
        // card background and a 1 dp transparent border.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (applied) CbGreenSoft else CbCardBg,
            border = BorderStroke(if (applied) 1.5.dp else 1.dp, if (applied) CbGreenText else Color.Transparent),
            content = { PromotionSurfaceContent(
                applied = applied,
                onTogglePromo = onTogglePromo,
                promo = promo,
                paymentAllowed = paymentAllowed,
                paymentMethod = paymentMethod,
            )() },
        )
    }
}
