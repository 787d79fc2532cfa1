/*
 * Exercises the walk-in sale's pure pricing rules with no server. It covers line totals with
 * wholesale and weighed prices, and folding the rounding and discount into the last emitted item.
 * It also covers promotion and payment-method discounts with total rounding, which payment names
 * emit a boleta, and favourites-first ordering. The promotion test loads promotions into the
 * process-wide PromotionStore and selects them by id in each walkInTotals call.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Prices, promotions, rounding and ordering of the walk-in sale. */
class WalkInSaleRulesTest {
    /**
     * Cola costs 120 000 cents each, or 100 000 from 6 units up. Queso is sold by weight at 1 199
     * 000 cents per kilo, so its quantities are grams.
     */
    private val cola = InventoryItemSummary(id = "inv-1", name = "Cola", category = "Bebidas", priceCents = 120000,
        wholesalePriceCents = 100000, wholesaleMinQty = 6)
    private val queso = InventoryItemSummary(id = "inv-2", name = "Queso", isWeighted = true, priceCents = 1199000)

    @Test
    fun `line totals use the wholesale price from its minimum and grams for weighed items`() {
        // 5 units stay at retail, 600 000 cents. At 6 units the wholesale price applies to every
        // unit, which also gives 600 000.
        assertEquals(5 * 120000L, cola.lineTotalCents(5))
        assertEquals(6 * 100000L, cola.lineTotalCents(6))
        assertEquals(299800L, queso.lineTotalCents(250)) // 11.990 el kilo × 0,25 = 2.997,5, a pesos enteros
        // The sale line sends the weighed quantity in kilos, so 250 g becomes 0.25.
        val line = inventorySaleLineMap(queso, 250)
        assertEquals(0.25, line["quantity"])
        assertEquals(299800L, line["lineTotalCents"])
    }

    @Test
    fun `the rounding and discount are absorbed into the last emitted item`() {
        val items = listOf(EmitSaleItemPayload("Cola", 2.0, 120000), EmitSaleItemPayload("Queso", 0.25, 1199000))
        val adjusted = absorbRoundingIntoLastEmitItem(items, 500000)
        assertEquals(items[0], adjusted[0])
        assertEquals(1040000L, adjusted[1].precioUnitarioCents) // (500.000 − 240.000) / 0,25
        // When the target already equals the items' sum, 240 000 + 299 750, the list comes back
        // unchanged.
        assertEquals(items, absorbRoundingIntoLastEmitItem(items, 240000 + 299750))
    }

    @Test
    fun `promotions discount their products, payment discounts only for their method, and the total is rounded`() {
        PromotionStore.syncFromApi(listOf(
            PromotionSummary(id = "p1", type = "PERCENT", percentOff = 10.0, applicableCategories = listOf("Bebidas")),
            PromotionSummary(id = "p2", type = "BUY_X_GET_Y", buyQty = 2, getQty = 3, applicableProducts = listOf(ApplicableProduct(id = "inv-1"))),
            PromotionSummary(id = "p3", paymentMethodDiscounts = listOf(PromotionPaymentDiscountSummary("EFECTIVO", "FIXED", valueCents = 5000))),
        ))
        val cart = listOf(cola to 3, queso to 250)
        val cfg = SalesConfig(roundToNearest = 10)
        // The cart is 3 colas at 360 000 plus 250 g of queso at 299 800, for 659 800. p1 takes 10%
        // off the Bebidas line, 36 000, leaving 623 800 before rounding to the nearest 10 pesos.
        val pct = walkInTotals(cart, emptyList(), emptyList(), setOf("p1"), "EFECTIVO", cfg)
        assertEquals(360000L + 299800L, pct.subtotal)
        assertEquals(36000L, pct.discount)
        assertEquals(624000L, pct.total) // $6.238 → a la decena
        assertEquals(pct.total - pct.subtotal, pct.adjust)
        assertEquals(pct.total, pct.net + pct.tax)
        assertEquals(120000L, walkInTotals(cart, emptyList(), emptyList(), setOf("p2"), "EFECTIVO", null).discount) // 3x2
        assertEquals(15000L + 5000L, walkInTotals(cart, emptyList(), emptyList(), setOf("p3"), "EFECTIVO", null).discount)
        // p3's discount depends on the payment method: with TARJETA, which it does not name, there
        // is none.
        assertEquals(0L, walkInTotals(cart, emptyList(), emptyList(), setOf("p3"), "TARJETA", null).discount)
    }

    @Test
    fun `a card payment named with its accent emits the boleta that cards emit`() {
        val cards = SalesConfig(boletaPaymentMethods = listOf("TARJETA"))
        // Débito and Crédito count as TARJETA despite their accented names; Efectivo does not.
        assertTrue(boletaEmitePorPago(cards, "Débito"))
        assertTrue(boletaEmitePorPago(cards, "Crédito"))
        assertFalse(boletaEmitePorPago(cards, "Efectivo"))
    }

    @Test
    fun `favourites sort first and keep their order otherwise`() {
        val favs = mutableStateOf<Set<Any?>>(setOf("b"))
        val products = listOf("a", "b", "c").map { PreparedProductSummary(id = it) }
        // The sort is stable: b moves first, and a and c keep their relative order.
        assertEquals(listOf("b", "a", "c"), products.sortedWith(FavoriteFirstPreparedComparator(favs)).map { it.id })
        val items = listOf("x", "y").map { InventoryItemSummary(id = it) }
        favs.value = setOf("y")
        assertEquals(listOf("y", "x"), items.sortedWith(FavoriteFirstInventoryComparator(favs)).map { it.id })
    }
}
