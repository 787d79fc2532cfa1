/*
 * Holds promotions in a Compose snapshot state list, which syncFromApi replaces wholesale from API
 * summaries and the local CRUD methods edit. Lookups read only active entries, and getForProduct
 * narrows them by product id or category. calculateDiscount turns one promotion plus a line's unit
 * price and quantity into a discount in cents. Most branches cap it at the line total, while COMBO
 * is only floored at zero.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateListOf

object PromotionStore {
    private val promotions = mutableStateListOf<Promotion>()

    /**
     * Both getters build a new list on each read, so callers can't change the store through them.
     */
    val all get() = promotions.toList()
    val active get() = promotions.filter { it.isActive }

    /**
     * A promotion matches when it targets nothing, lists this product id, or names a category
     * equal to the given one ignoring case. With the default empty category, only the first two
     * cases can match.
     */
    fun getForProduct(productId: String, category: String = ""): List<Promotion> {
        return active.filter { promo ->
            promo.applicableProductIds.isEmpty() && promo.applicableCategory.isEmpty() ||
            productId in promo.applicableProductIds ||
            (promo.applicableCategory.isNotBlank() && promo.applicableCategory.equals(category, ignoreCase = true))
        }
    }

    fun syncFromApi(apiPromotions: List<PromotionSummary>) {
        // Existing entries, including locally added ones, are dropped, so afterwards the store
        // mirrors the API list.
        promotions.clear()
        // An unrecognised type string is treated as PERCENTAGE.
        val mapped = apiPromotions.map { api ->
            val type = when (api.type) {
                "PERCENT"     -> PromotionType.PERCENTAGE
                "FIXED"       -> PromotionType.FIXED
                "BUY_X_GET_Y" -> PromotionType.NX1
                "BUNDLE"      -> PromotionType.COMBO
                else          -> PromotionType.PERCENTAGE
            }
            val productNames  = api.applicableProducts.associate { it.id to it.name }
            // value: derived per type from the API fields
            val legacyValue = when (type) {
                PromotionType.PERCENTAGE -> api.percentOff
                PromotionType.NX1        -> api.getQty.toDouble()
                // For example, bundlePriceCents 2500 gives 25.0; a non-positive bundle price falls
                // back to valueCents.
                PromotionType.COMBO      -> (if (api.bundlePriceCents > 0L) api.bundlePriceCents else api.valueCents).toDouble() / 100.0
                else                     -> api.valueCents.toDouble() / 100.0
            }
            // buyQty and getQty are clamped to at least 1 and bundleSize to at least 2, and only
            // the first API category is kept. For NX1, minQuantity equals buyQty, so smaller
            // quantities get no discount.
            Promotion(
                id                    = api.id,
                name                  = api.name,
                description           = api.description,
                type                  = type,
                value                 = legacyValue,
                // Pricing fields
                percentOff            = api.percentOff,
                discountBase          = api.discountBase,
                paymentMethodDiscounts = api.paymentMethodDiscounts,
                valueCents            = api.valueCents,
                buyQty                = api.buyQty.coerceAtLeast(1),
                getQty                = api.getQty.coerceAtLeast(1),
                bundleSize            = api.bundleSize.coerceAtLeast(2),
                bundlePriceCents      = api.bundlePriceCents,
                minPurchaseCents      = api.minPurchaseCents,
                // Targeting
                applicableProductIds  = api.applicableProducts.map { it.id },
                applicableProductNames = productNames,
                applicableCategory    = api.applicableCategories.firstOrNull() ?: "",
                minQuantity           = if (type == PromotionType.NX1) api.buyQty.coerceAtLeast(1) else 1,
                maxUses               = api.maxUses,
                currentUses           = api.usedCount,
                isActive              = api.isActive,
                startDate             = api.startDate,
                endDate               = api.endDate
            )
        }
        promotions.addAll(mapped)
    }

    // ── Local CRUD ────────────────────────────────────────────────────────────
    fun add(promo: Promotion) {
        // The incoming id is always replaced with one built from the current time in milliseconds.
        promotions.add(promo.copy(id = "promo_${System.currentTimeMillis()}"))
    }

    fun update(promo: Promotion) {
        val idx = promotions.indexOfFirst { it.id == promo.id }
        // Unknown ids are ignored.
        if (idx >= 0) promotions[idx] = promo
    }

    fun delete(id: String) {
        promotions.removeAll { it.id == id }
    }

    fun toggleActive(id: String) {
        val idx = promotions.indexOfFirst { it.id == id }
        // Writing a new copy into the slot lets the state list record the change.
        if (idx >= 0) promotions[idx] = promotions[idx].copy(isActive = !promotions[idx].isActive)
    }

    // ── Discount Calculation ──────────────────────────────────────────────────
    fun calculateDiscount(
        promo: Promotion,
        unitPriceCents: Long,
        quantity: Int,
        costCents: Long = 0L,
        paymentMethod: String? = null
    ): Long {
        if (quantity < promo.minQuantity) return 0L

        // Per-payment-method discounts — checked first
        if (promo.paymentMethodDiscounts.isNotEmpty()) {
            // Once any payment-method discounts exist, the promotion's own type is ignored, and a
            // payment method with no entry gets nothing.
            val match = promo.paymentMethodDiscounts.firstOrNull { it.method == paymentMethod }
                ?: return 0L  // this payment method has no discount
            // Any type other than PERCENT is taken as a per-unit amount in cents.
            return if (match.type == "PERCENT") {
                (unitPriceCents * quantity * match.percentOff / 100).toLong().coerceAtMost(unitPriceCents * quantity)
            } else {
                (match.valueCents * quantity).coerceAtMost(unitPriceCents * quantity)
            }
        }

        return when (promo.type) {
            PromotionType.PERCENTAGE -> {
                val pct  = if (promo.percentOff > 0.0) promo.percentOff else promo.value
                // With base COST, percentOff 10, cost 600 and quantity 3, the discount is
                // 600*3*10/100 = 180. Without a positive cost, the unit price is the base.
                val base = if (promo.discountBase == "COST" && costCents > 0L) costCents else unitPriceCents
                (base * quantity * pct / 100).toLong().coerceAtMost(unitPriceCents * quantity)
            }
            PromotionType.NX1 -> {
                // N×1: each group of y items costs the price of n items
                val n = promo.buyQty.coerceAtLeast(1)
                val y = promo.getQty.coerceAtLeast(n)
                val freeItemsPerSet = (y - n).coerceAtLeast(0)
                val setSize = y
                // With buyQty 2, getQty 3 and quantity 7, there is one free item per set of 3 and
                // 7/3 = 2 sets, so two items' price is discounted. Leftover items earn nothing.
                val freeItems = if (quantity >= setSize) (quantity / setSize) * freeItemsPerSet else 0
                (freeItems * unitPriceCents).coerceAtMost(unitPriceCents * quantity)
            }
            PromotionType.COMBO -> {
                val cn = promo.bundleSize.coerceAtLeast(2)
                if (quantity >= cn) {
                    val sets          = quantity / cn
                    val normalPrice   = sets * cn * unitPriceCents
                    // With bundleSize 3, bundlePriceCents 2500, unit 1000 and quantity 7, there
                    // are 2 sets, normal 6000 and bundle 5000, so the discount is 1000.
                    val bundlePrice   = sets * (if (promo.bundlePriceCents > 0L) promo.bundlePriceCents else promo.valueCents)
                    (normalPrice - bundlePrice).coerceAtLeast(0L)
                } else 0L
            }
            PromotionType.FIXED -> {
                // A valueCents of 500 with quantity 4 on a 1000 unit gives 2000.
                val fixed = if (promo.valueCents > 0L) promo.valueCents else (promo.value * 100).toLong()
                (fixed * quantity).coerceAtMost(unitPriceCents * quantity)
            }
        }
    }
}
