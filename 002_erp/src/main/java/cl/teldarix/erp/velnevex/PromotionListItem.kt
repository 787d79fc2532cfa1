/*
 * Draws one promotion row as a card that shows whether the promotion is applied, meaning its id is
 * in appliedPromoIds. It also works out whether the promotion may be used with the current payment
 * method. PromotionCardContent gets both flags and the toggle callback to draw the content.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class PromotionListItem(
    private val items: List<Promotion>,
    private val appliedPromoIds: Set<Int>,
    private val paymentMethod: String,
    private val onTogglePromo: (Promotion) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val promo = items[index]
        val isApplied = promo.id in appliedPromoIds
        // The method string must match exactly, and only the first match is taken; for example,
        // discounts listing only "card" with paymentMethod "cash" gives null, so the promotion is
        // not allowed.
        val pmDiscount = promo.paymentMethodDiscounts.firstOrNull { it.method == paymentMethod }
        // A promotion without payment-method discounts is allowed for any payment method
        val isAllowedForPm = promo.paymentMethodDiscounts.isEmpty() || pmDiscount != null
        // An applied row gets a green fill and a 1.5dp green border, while any other row keeps the
        // card colour and a transparent 1dp border.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (isApplied) CbGreenSoft else CbCardBg,
            border = BorderStroke(
                width = if (isApplied) 1.5.dp else 1.dp,
                color = if (isApplied) CbGreenText else Color.Transparent,
            ),
        ) {
            PromotionCardContent(
                isApplied = isApplied,
                onTogglePromo = onTogglePromo,
                promo = promo,
                isAllowedForPm = isAllowedForPm,
                paymentMethod = paymentMethod,
            )
        }
    }
}
