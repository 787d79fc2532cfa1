/*
 * Tests prepared products, production, combos, promotions and categories against a test server
 * that starts when the class is instantiated and stops after each test. Fixtures are written
 * straight into the server's inventory store, and stock is read back from the same store, so the
 * checks see exactly what the requests changed. The sandwich recipe ties the tests together: two
 * breads plus 150 g of a ham stocked in kg for each batch of two, with an optional cheese that
 * production never consumes. Logging in happens at construction, so every request in a test uses
 * the same token.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import cl.teldarix.erp.core.ui.format.formatCurrency
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stub.double

/** Prepared products, production, combos, promotions and categories against the stand-in. */
@OptIn(ExperimentalTestApi::class)
class ProductsTest {
    /**
     * Passes the whole text as the failure message, so a failed check shows what was actually
     * received.
     */
    private fun assertContains(text: String, part: String) = assertTrue(part in text, text)

    /**
     * Field initialisers run once per test instance, so each test gets a new server with only the
     * seed data.
     */
    private val server = startTestServer()
    private val url = "localhost:${server.port}"
    private val token = runBlocking { ErpApi.login(url, SEED_EMAIL, SEED_PASSWORD).accessToken }
    private val biz = "biz-1"

    @AfterEach
    fun tearDown() = server.stop()

    /**
     * Inserts the row directly into the server state, bypassing the API; the weight unit is always
     * kg and prices are in cents.
     */
    private fun item(id: String, name: String, stock: Double, unit: String, costCents: Long, priceCents: Long = 0, weighed: Boolean = false) =
        server.state.insert("inventory", JsonObject(mapOf(
            "id" to JsonPrimitive(id), "businessId" to JsonPrimitive(biz), "name" to JsonPrimitive(name), "stock" to JsonPrimitive(stock),
            "unit" to JsonPrimitive(unit), "costCents" to JsonPrimitive(costCents), "priceCents" to JsonPrimitive(priceCents),
            "isWeighted" to JsonPrimitive(weighed), "weightUnit" to JsonPrimitive("kg"),
        )))

    /**
     * The !! calls fail the test if the row or its stock field is missing.
     */
    private fun stock(id: String) = server.state.byId("inventory", id)!!.double("stock")!!
    /**
     * A null product list is treated as empty.
     */
    private fun products() = runBlocking { ErpApi.getProducts(url, token, biz) }.orEmpty()

    /** A sandwich: 2 breads and 150 g of a ham weighed in kg per batch of 2, with an optional cheese. */
    private fun sandwichForm(status: String = "ACTIVE") = ProductFormData(
        "Sándwich", "Sándwiches", 350_000, "unidad", 2, 5, "", status,
        listOf(IngredientDraft("pan", "2"), IngredientDraft("jamon", "150", "g"), IngredientDraft("queso", "1", optional = true, optionalPricePesos = "500")),
        listOf(PreparedProductExtra(name = "Palta", priceCents = 80_000)),
    )

    /**
     * Bread costs 200 pesos a unit (10 in stock), ham 10 000 pesos a kg (1 kg), cheese 300 pesos a
     * unit (5).
     */
    private fun seedSandwichItems() {
        item("pan", "Pan", 10.0, "unidad", 20_000)
        item("jamon", "Jamón", 1.0, "unidad", 1_000_000, weighed = true)
        item("queso", "Queso", 5.0, "unidad", 30_000)
    }

    @Test
    fun `a prepared product is created with ingredients, extras and an optional one, edited and deleted`() = runBlocking {
        seedSandwichItems()
        createProductRequest(url, token, biz, sandwichForm())
        val created = products().single()
        assertEquals(listOf("Pan", "Jamón", "Queso"), created.ingredients.map { it.inventoryItemName })
        assertTrue(created.ingredients[2].optional)
        // The optional price "500" is in pesos and is stored as 50_000 cents.
        assertEquals(50_000, created.ingredients[2].optionalPriceCents)
        assertEquals("Palta", created.extras.single().name)

        // The edit keeps only the bread, renames the product and sets it inactive in one update.
        updateProductRequest(url, token, biz, created, sandwichForm(status = "INACTIVE").copy(name = "Sándwich grande", ingredients = sandwichForm().ingredients.take(1)))
        val edited = products().single()
        assertEquals("Sándwich grande", edited.name)
        assertEquals("INACTIVE", edited.status)
        assertEquals(listOf("pan"), edited.ingredients.map { it.inventoryItemId })

        deleteProductRequest(url, token, biz, edited)
        assertTrue(products().isEmpty())
    }

    @Test
    fun `cost and margin per sale unit and the available batches come from the ingredients`() = runBlocking {
        seedSandwichItems()
        createProductRequest(url, token, biz, sandwichForm())
        val p = products().single()
        // A batch: 2 breads (400) + 0.15 kg of ham (1500) = 1900 pesos for 2 sandwiches; the cheese is optional.
        assertEquals(95_000, p.estimatedCostCents)
        // The margin is the 350 000-cent price minus the 95 000-cent cost of one sandwich.
        assertEquals(350_000 - 95_000, p.estimatedMarginCents)
        // Bread allows 5 batches, ham 6 (1 kg / 0.15 kg): the scarcer one decides.
        assertEquals(5, p.availableBatches)
        assertEquals(6, p.ingredients[1].availableBatches)
    }

    @Test
    fun `producing twice from the products screen lowers both stocks by the recipe`() = runComposeUiTest {
        seedSandwichItems()
        runBlocking { createProductRequest(url, token, biz, sandwichForm()) }
        // Held in state so that onRefresh can swap in the reloaded list and the screen recomposes
        // with it.
        val list = mutableStateOf(products())
        setContent {
            ProductsScreen(url, token, biz, list.value, emptyList(), emptyList(), onRefresh = { list.value = products() })
        }
        onNodeWithText("Producir").performClick()
        // Raises the batch count to 2, which the next line checks.
        onNodeWithContentDescription("Más").performClick()
        onNodeWithTag("produce-batches").assertTextEquals("2")
        onNodeWithTag("produce-confirm").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Producción registrada")).fetchSemanticsNodes().isNotEmpty() }
        // 2 batches × 2 breads = 4 used, leaving 6 of 10.
        assertEquals(6.0, stock("pan"), 1e-9)
        // 2 × 0.15 kg = 0.3 kg used, leaving 0.7 kg.
        assertEquals(0.7, stock("jamon"), 1e-9)
        // The optional cheese is not consumed.
        assertEquals(5.0, stock("queso"), 1e-9)
        // Bread now allows 6 / 2 = 3 batches; ham allows 4, so bread decides.
        assertEquals(3, list.value.single().availableBatches)
        // Two batches of two sandwiches give a product stock of 4.
        assertEquals(4.0, server.state.all("products").single().double("stock"))
        // One more batch leaves 0.7 - 0.15 kg of ham, kept to three decimals (not 0.5499999999999999), shown as weighed
        onNodeWithText("Producir").performClick()
        onNodeWithTag("produce-confirm").performClick()
        // Waits for the refreshed list: bread 4 / 2 = 2 batches.
        waitUntil(timeoutMillis = 10_000) { list.value.single().availableBatches == 2 }
        // Compared exactly, with no tolerance, because the stored value is rounded.
        assertEquals(0.55, stock("jamon"))
        onNodeWithText("Producir").performClick()
        // The recipe quantity is shown in grams and the stock in kg.
        onNodeWithText("Jamón: 150 g (stock 0.55 kg)").assertExists()
    }

    @Test
    fun `producing more than the stock allows is refused and consumes nothing`() = runBlocking {
        seedSandwichItems()
        createProductRequest(url, token, biz, sandwichForm())
        // 6 batches need 12 breads but only 10 are in stock.
        val e = assertThrows<ApiException> { produceProductRequest(url, token, biz, products().single(), mutableStateOf(6)) }
        assertContains(e.message!!, "Stock insuficiente de Pan")
        assertEquals(10.0, stock("pan"))
        // Ham alone would allow 6 batches, yet none of it is taken: the whole request is refused.
        assertEquals(1.0, stock("jamon"))
    }

    @Test
    fun `a combo of an item and a product is created, deactivated and deleted`() = runComposeUiTest {
        item("bebida", "Bebida", 20.0, "unidad", 40_000, 150_000)
        // A prepared product priced at 250 000 cents with no ingredients.
        runBlocking { createProductRequest(url, token, biz, ProductFormData("Empanada", "", 250_000, "unidad", 1, 0, "", "ACTIVE", emptyList())) }
        val combos = mutableStateOf(runBlocking { ErpApi.getCombos(url, token, biz) })
        val inventory = listOf(InventoryItemSummary(id = "bebida", name = "Bebida", priceCents = 150_000))
        val prepared = products()
        setContent { CombosScreen(url, token, biz, combos.value, inventory, prepared, onRefresh = { combos.value = runBlocking { ErpApi.getCombos(url, token, biz) } }) }
        onNodeWithText("Nuevo combo").performClick()
        onNodeWithTag("combo-name").performTextInput("Combo once")
        onNodeWithText("Bebida").performClick()
        onNodeWithText("Empanada").performClick()
        // Normal price: drink 150 000 + empanada 250 000 = 400 000 cents.
        onNodeWithText("Precio normal: ${formatCurrency(400_000)}", substring = true).assertExists()
        // "3500" is in pesos, that is 350 000 cents, so the saving is 400 000 − 350 000 = 50 000.
        onNodeWithTag("combo-price").performTextInput("3500")
        onNodeWithText("ahorro ${formatCurrency(50_000)}", substring = true).assertExists()
        onNodeWithText("Guardar").performClick()
        waitUntil(timeoutMillis = 10_000) { combos.value.isNotEmpty() }
        val combo = combos.value.single()
        assertEquals(350_000, combo.priceCents)
        // Each combo item records its source, inventory or prepared, together with the id it
        // refers to.
        assertEquals(setOf("inventory" to "bebida", "prepared" to prepared.single().id), combo.items.map { it.source to it.refId }.toSet())

        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Combo once")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("combo-active-Combo once").performClick()
        waitUntil(timeoutMillis = 10_000) { combos.value.singleOrNull()?.isActive == false }
        // The first click opens the confirmation, and the second confirms the deletion.
        onNodeWithContentDescription("Eliminar").performClick()
        onNodeWithText("Eliminar").performClick()
        waitUntil(timeoutMillis = 10_000) { combos.value.isEmpty() }
    }

    @Test
    fun `the combo's normal price is its items bought one by one`() {
        val combo = ComboSummary(priceCents = 300_000, items = listOf(
            ComboItemSummary("inventory", "a", "Bebida", 2.0, unitPriceCents = 150_000),
            ComboItemSummary("prepared", "b", "Queque", 0.5, unitPriceCents = 99_999),
        ))
        // 2 × 150 000 + 0.5 × 99 999 = 349 999.5, which comes out as 350 000.
        assertEquals(350_000, combo.normalPriceCents)
        assertEquals("2 x Bebida + 0.5 x Queque", combo.itemsSummary)
    }

    /**
     * Each draft is named "Oferta" followed by its type name.
     */
    private fun promo(type: PromotionType, edit: (Promotion) -> Promotion) = edit(Promotion(name = "Oferta ${type.name}", type = type))

    @Test
    fun `one promotion of each type is created, edited and deleted`() = runBlocking {
        item("cafe", "Café", 50.0, "unidad", 30_000, 150_000)
        val drafts = listOf(
            promo(PromotionType.PERCENTAGE) { it.copy(percentOff = 15.0, applicableProductIds = listOf("cafe"), startDate = "2026-01-01", endDate = "2026-12-31") },
            promo(PromotionType.FIXED) { it.copy(valueCents = 50_000, applicableCategory = "Bebidas", maxUses = 10) },
            promo(PromotionType.NX1) { it.copy(getQty = 3, buyQty = 2) },
            promo(PromotionType.COMBO) { it.copy(bundleSize = 3, bundlePriceCents = 400_000, minPurchaseCents = 1_000_000) },
            promo(PromotionType.FIXED) { it.copy(name = "Efectivo", paymentMethodDiscounts = listOf(PromotionPaymentDiscountSummary("EFECTIVO", "PERCENT", percentOff = 5.0))) },
        )
        val open = mutableStateOf(true)
        // coroutineScope returns only when every coroutine launched in it has finished, so each
        // create completes before the next starts and before PromotionStore is read.
        drafts.forEach { coroutineScope { CreatePromotionBlock(url, token, biz, it, listOf(InventoryItemSummary(id = "cafe", name = "Café")), emptyList(), open, this, {})(this) } }
        val stored = PromotionStore.all
        // The store keeps creation order, which the index-based checks below depend on.
        assertEquals(drafts.map { it.type }, stored.map { it.type })
        assertEquals(mapOf("cafe" to "Café"), stored[0].applicableProductNames)
        assertEquals(listOf(10, 3, 2), listOf(stored[1].maxUses, stored[2].getQty, stored[2].buyQty))
        assertEquals(1_000_000, stored[3].minPurchaseCents)
        assertEquals("Bebidas", stored[1].applicableCategory)
        assertEquals("EFECTIVO", stored[4].paymentMethodDiscounts.single().method)

        // A successful create closes the form.
        assertFalse(open.value)
        val editing = mutableStateOf<Promotion?>(stored[0])
        // Only the percentage and the active flag change; the block clears the editing state when
        // it is done.
        coroutineScope { UpdatePromotionBlock(url, token, biz, stored[0].copy(percentOff = 20.0, isActive = false), emptyList(), emptyList(), editing, this, {})(this) }
        assertEquals(null, editing.value)
        assertEquals(20.0, PromotionStore.all[0].percentOff)
        assertFalse(PromotionStore.all[0].isActive)
        // Fields left untouched by the edit, such as the end date, are kept.
        assertEquals("2026-12-31", PromotionStore.all[0].endDate)

        // Deletes every stored promotion, one scoped call at a time.
        PromotionStore.all.forEach { coroutineScope { DeletePromotionAction(this, url, token, biz, it, {})() } }
        assertTrue(ErpApi.getPromotions(url, token, biz).isEmpty())
        assertTrue(PromotionStore.all.isEmpty())
    }

    @Test
    fun `a promotion that could not apply is refused with its reason`() = runBlocking {
        // Returns the message of the ApiException that the server's refusal raises.
        fun refused(p: Promotion) = assertThrows<ApiException> { runBlocking { ErpApi.createPromotion(url, token, biz, promotionToApiPayload(p, emptyList(), emptyList())) } }.message!!
        assertContains(refused(promo(PromotionType.PERCENTAGE) { it.copy(percentOff = 120.0) }), "El descuento debe estar entre 0 y 100%")
        assertContains(refused(promo(PromotionType.NX1) { it.copy(getQty = 2, buyQty = 2) }), "En N×M se lleva más de lo que se paga")
        assertContains(refused(promo(PromotionType.FIXED) { it.copy(valueCents = 100, startDate = "2026-05-02", endDate = "2026-05-01") }),
            "La fecha de término es anterior a la de inicio")
        // None of the refused promotions was stored.
        assertTrue(ErpApi.getPromotions(url, token, biz).isEmpty())
    }

    @Test
    fun `the discount of each promotion type`() {
        // Every case uses a unit price of 100 000 cents.
        fun d(p: Promotion, qty: Int, pay: String? = null) = PromotionStore.calculateDiscount(p, 100_000, qty, paymentMethod = pay)
        // 15% of 3 × 100 000 = 45 000.
        assertEquals(45_000, d(Promotion(type = PromotionType.PERCENTAGE, percentOff = 15.0), 3))
        // The fixed value applies per unit: 3 × 30 000 = 90 000.
        assertEquals(90_000, d(Promotion(type = PromotionType.FIXED, valueCents = 30_000), 3))
        // 3×2: 7 units are two full sets, so two go free.
        assertEquals(200_000, d(Promotion(type = PromotionType.NX1, getQty = 3, buyQty = 2, minQuantity = 2), 7))
        // One unit is below the minimum quantity of 2, so there is no discount.
        assertEquals(0, d(Promotion(type = PromotionType.NX1, getQty = 3, buyQty = 2, minQuantity = 2), 1))
        // Packs of 3 for $2.500: 7 units are two packs, 6000 − 5000.
        assertEquals(100_000, d(Promotion(type = PromotionType.COMBO, bundleSize = 3, bundlePriceCents = 250_000), 7))
        val byCash = Promotion(type = PromotionType.PERCENTAGE, percentOff = 50.0, paymentMethodDiscounts = listOf(PromotionPaymentDiscountSummary("EFECTIVO", "PERCENT", percentOff = 10.0)))
        // Paying cash applies the 10% method discount to 200 000, giving 20 000, not the 50%.
        assertEquals(20_000, d(byCash, 2, "EFECTIVO"))
        // Paying by card, which has no matching method discount, gives 0.
        assertEquals(0, d(byCash, 2, "TARJETA"))
    }

    @Test
    fun `a category given an icon in the picker is saved on the business and shown by name`() = runComposeUiTest {
        // "Bebidas" and "bebidas " differ only in case and a trailing space, and are saved as the
        // single category checked below.
        val inventory = listOf(InventoryItemSummary(id = "agua", name = "Agua", category = "Bebidas"), InventoryItemSummary(id = "jugo", name = "Jugo", category = "bebidas "))
        setContent { CategoriesScreen(url, token, biz, null, inventory, emptyList(), onRefresh = {}) }
        onNodeWithTag("icon-Inventario-Bebidas").performClick()
        onNodeWithText("Star").performClick()
        onNodeWithText("Guardar").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Categorías guardadas")).fetchSemanticsNodes().isNotEmpty() }
        val login = runBlocking { ErpApi.login(url, SEED_EMAIL, SEED_PASSWORD) }
        val saved = runBlocking { ErpApi.loadBootstrap(url, login.accessToken, login, biz) }.overview.categoryConfig!!
        // The category gets the id "cat-bebidas" and keeps the icon name as text.
        assertEquals(listOf(CategoryItem("cat-bebidas", "Bebidas", "Star")), saved.inventory)
        // The icon lookup ignores case.
        assertEquals(Icons.Default.Star, CategoryStore.inventoryIcon("BEBIDAS"))
    }

    @Test
    fun `icons are looked up by name ignoring case, anything else falls back`() {
        assertEquals(Icons.Default.Percent, lucideIconFromName("percent"))
        // A name with no matching icon falls back to Category, as does an item without an icon and
        // an unknown category.
        assertEquals(Icons.Default.Category, lucideIconFromName("Box"))
        assertEquals(Icons.Default.Category, CategoryItem("x", "Sin icono").icon)
        assertEquals(Icons.Default.Category, CategoryStore.productIcon("desconocida"))
    }
}
