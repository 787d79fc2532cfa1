/*
 * Runs the walk-in sale and internal consumption screens against a local server. seed fills it
 * with two inventory items (one sold by weight), a sandwich that uses 0.1 of the weighed item, a
 * combo, and a 10% promotion on drinks. It also enables boleta emission for cash and card. Each
 * test mounts WalkInSaleScreen or ConsumptionScreen with a freshly loaded bootstrap and drives it
 * through taps, typed text or synthetic scanner keys. It then reads the recorded sale, emitted
 * document, stock and outbox from the server's state. The outbox and saved cart are cleared before
 * each test, so no queued sale or cart carries over.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import cl.teldarix.erp.core.ui.format.formatCurrency
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stub.double
import stub.long
import stub.startStubServer
import stub.str
import stub.with
import java.io.File

/** The "Nueva venta" and "Consumo interno" screens against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
class WalkInSaleTest {
    /**
     * Deleted at once so the server starts from its seed data. It is kept as a field so the
     * offline test can restart the server on the same data.
     */
    private val dataFile = File.createTempFile("erp-data", ".json").apply { delete(); deleteOnExit() }
    /**
     * A var because the offline test replaces it with a server restarted on the same port.
     */
    private var server = startStubServer(0, dataFile)
    private val url get() = "localhost:${server.port}"

    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    @BeforeEach
    fun seed() {
        OutboxStore.all().forEach { OutboxStore.remove(it.id) }
        // Empties the saved biz-1 cart, which otherwise survives between screens and between
        // tests.
        saveWalkInCart("walkin_cart_biz-1", WalkInCartPayload())
        server.state.insert("inventory", json("""{"id":"inv-1","businessId":"biz-1","name":"Bebida Cola","category":"Bebidas","barcode":"7801234567890","stock":20,"unit":"unidad","priceCents":120000,"status":"ACTIVE"}"""))
        server.state.insert("inventory", json("""{"id":"inv-2","businessId":"biz-1","name":"Queso granel","category":"Fiambrería","stock":5,"unit":"kg","weightUnit":"kg","isWeighted":true,"priceCents":1200000,"status":"ACTIVE"}"""))
        server.state.insert("products", json("""{"id":"prod-1","businessId":"biz-1","linkedBusinessId":"biz-1","name":"Sándwich","category":"Cocina","salePriceCents":350000,"status":"ACTIVE","ingredients":[{"inventoryItemId":"inv-2","quantity":0.1}]}"""))
        server.state.insert("combos", json("""{"id":"combo-1","businessId":"biz-1","name":"Combo once","priceCents":400000,"items":[{"source":"inventory","refId":"inv-1","name":"Bebida Cola","quantity":1,"unitPriceCents":120000}]}"""))
        server.state.insert("promotions", json("""{"id":"promo-1","businessId":"biz-1","name":"10% en bebidas","type":"PERCENT","percentOff":10,"applicableCategories":["Bebidas"]}"""))
        // Turns on boleta emission for biz-1 and lists cash and card as methods that emit one, so
        // sales paid either way get a boleta.
        server.state.update("businesses", { it.str("id") == "biz-1" }) {
            it.with("emissionTier" to "boleta", "salesConfig" to it["salesConfig"]!!.jsonObject.with("boletaPaymentMethods" to JsonArray(listOf(JsonPrimitive("EFECTIVO"), JsonPrimitive("TARJETA")))))
        }
    }

    @AfterEach
    fun tearDown() {
        server.stop()
        OutboxStore.all().forEach { OutboxStore.remove(it.id) }
    }

    /**
     * Signs in anew on every call, and showSale's default argument calls it each time too.
     */
    private fun bootstrap(): ErpBootstrap = runBlocking {
        val login = ErpApi.login(url, SEED_EMAIL, SEED_PASSWORD)
        ErpApi.loadBootstrap(url, login.accessToken, login, "biz-1")
    }

    private fun ComposeUiTest.showSale(b: ErpBootstrap = bootstrap()) =
        setContent { WalkInSaleScreen(b, url, "biz-1", "Comercio Demo", "Ana", onSaleComplete = {}) }

    private fun ComposeUiTest.waitForText(text: String, timeout: Long = 10_000) =
        waitUntil(timeoutMillis = timeout) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun sales() = server.state.inBusiness("sales", "biz-1")

    /**
     * Stock is read as a double, since weighed items hold fractions of a kilo.
     */
    private fun stock(id: String) = server.state.byId("inventory", id)!!.double("stock")

    @Test
    fun `a sale by tap, barcode, weight and combo with a promotion paid in cash is recorded, emitted and lowers the stock`() = runComposeUiTest {
        showSale()
        onNodeWithTag("walkin-product-prod-1").performClick()
        onNodeWithTag("walkin-barcode").performTextInput("7801234567890")
        waitForText("Bebida Cola")
        onNodeWithTag("walkin-tab-inventory").performClick()
        // One tap on a weighed item adds 50 g, which is 60 000 cents at 1 200 000 per kilo.
        onNodeWithTag("walkin-item-inv-2").performClick() // 50 g
        onNodeWithTag("walkin-tab-combos").performClick()
        onNodeWithText("Agregar").performClick()
        onNodeWithTag("walkin-tab-promos").performClick()
        onNodeWithText("10% en bebidas").performClick()
        // 3.500 + 1.200 + 600 + 4.000 − 10% de 1.200
        val total = 350000L + 120000 + 60000 + 400000 - 12000
        // The total is 918 000 cents. Paying 10 000 pesos (1 000 000 cents) leaves 82 000 cents of
        // change.
        waitForText("Cobrar ${formatCurrency(total)}")
        onNodeWithTag("walkin-charge").performClick()
        onNode(hasSetTextAction() and hasText("Monto recibido")).performTextInput("10000")
        onNodeWithText("Vuelto: ${formatCurrency(1_000_000 - total)}").assertExists()
        onNodeWithText("Confirmar").performClick()
        waitForText("Boleta emitida")
        onNodeWithText("Total ${formatCurrency(total)} · Recibido ${formatCurrency(1_000_000)} · Vuelto ${formatCurrency(1_000_000 - total)}").assertExists()

        val sale = sales().single()
        assertEquals(total, sale.long("totalCents"))
        assertEquals("EFECTIVO", sale.str("paymentMethod"))
        // Folio 1, as this is the first sale on the fresh data.
        assertEquals(1L, sale.long("folio"))
        assertEquals(18.0, stock("inv-1")) // one by barcode, one in the combo
        assertEquals(4.85, stock("inv-2")) // 50 g and the sandwich's ingredient, kept to three decimals
    }

    @Test
    fun `an unknown barcode shows its code`() = runComposeUiTest {
        showSale()
        onNodeWithTag("walkin-barcode").performTextInput("999999")
        // The code is not in the seeded inventory, so the not-found message quotes it.
        waitForText("Código no encontrado")
        onNodeWithText("No hay ningún producto con el código 999999.").assertExists()
    }

    /** A keyboard-wedge scanner: the code's characters as AWT's typed keys to whatever has the focus, then Enter. */
    @OptIn(InternalComposeUiApi::class)
    private fun ComposeUiTest.scan(code: String) {
        code.forEach {
            // AWT requires KEY_TYPED events to carry VK_UNDEFINED, with the character in keyChar.
            // The Compose event receives it through nativeEvent.
            val typed = java.awt.event.KeyEvent(java.awt.Canvas(), java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, it)
            onRoot().performKeyPress(KeyEvent(Key.Unknown, KeyEventType.Unknown, it.code, nativeEvent = typed))
        }
        // Enter ends the read, as a scanner sends it after the code.
        onRoot().performKeyInput { pressKey(Key.Enter) }
    }

    @Test
    fun `a keyboard-wedge scanner adds one unit at each read, also after a tap on a product`() = runComposeUiTest {
        showSale()
        // Lets the screen finish composing before the keys are sent, which go to the root rather
        // than to the barcode field.
        waitForIdle()
        scan("7801234567890")
        waitForText("Cobrar ${formatCurrency(120000)}")
        // A real mouse click on the product, after which the next read must still add a unit: 2 ×
        // 120 000 + 350 000 = 590 000.
        onNodeWithTag("walkin-product-prod-1").performMouseInput { click() }
        scan("7801234567890")
        waitForText("Cobrar ${formatCurrency(2 * 120000L + 350000)}")
    }

    @Test
    fun `a card sale is recorded with the card method and no change`() = runComposeUiTest {
        showSale()
        onNodeWithTag("walkin-product-prod-1").performClick()
        onNodeWithTag("walkin-pay-TARJETA").performClick()
        onNodeWithTag("walkin-charge").performClick()
        waitForText("Boleta emitida")
        // A card sale shows only the method, with no received amount or change.
        onNodeWithText("Total ${formatCurrency(350000)} · Tarjeta").assertExists()
        assertEquals("TARJETA", sales().single().str("paymentMethod"))
    }

    @Test
    fun `a factura needs the customer's RUT and is emitted with its own folios`() = runComposeUiTest {
        server.state.update("businesses", { it.str("id") == "biz-1" }) { it.with("emissionTier" to "boleta-factura") }
        showSale()
        onNodeWithTag("walkin-product-prod-1").performClick()
        onNodeWithTag("walkin-pay-TARJETA").performClick()
        onNodeWithText("Factura").performClick()
        // With Factura chosen, charging stays disabled until a RUT is entered.
        onNodeWithTag("walkin-charge").assertIsNotEnabled()
        onNode(hasSetTextAction() and hasText("RUT")).performTextInput("11.111.111-1")
        onNodeWithTag("walkin-charge").performClick()
        waitForText("Factura emitida")
        val sale = sales().single()
        assertEquals("FACTURA", sale.str("documentType"))
        // The factura takes the first number of its own series, DTE-33-1, separate from the
        // boleta's series.
        assertEquals("DTE-33-1", sale.str("saleDocumentId"))
    }

    @Test
    fun `quantities step by one or by 50 g, and lines are removed`() = runComposeUiTest {
        showSale()
        onNodeWithTag("walkin-product-prod-1").performClick()
        onNodeWithTag("walkin-product-prod-1").performClick()
        onNodeWithTag("walkin-tab-inventory").performClick()
        onNodeWithTag("walkin-item-inv-2").performClick()
        onNodeWithTag("walkin-item-inv-2").performClick()
        // Two taps each make the sandwich 2 and the cheese 100 g. The cheese row comes first in
        // the Más, Menos and Quitar lists. Más[0] takes the cheese to 150 g, Menos[1] takes the
        // sandwich to 1, and Quitar[0] removes the cheese, leaving 350 000.
        onNodeWithText("100 g").assertExists()
        onAllNodes(hasContentDescription("Más"))[0].performClick()
        onNodeWithText("150 g").assertExists()
        onAllNodes(hasContentDescription("Menos"))[1].performClick()
        onNodeWithText("1").assertExists()
        onAllNodes(hasContentDescription("Quitar"))[0].performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("150 g")).fetchSemanticsNodes().isEmpty() }
        waitForText("Cobrar ${formatCurrency(350000)}")
    }

    @Test
    fun `the cart is kept when leaving the screen and coming back`() = runComposeUiTest {
        val b = bootstrap()
        val shown = mutableStateOf(true)
        setContent { if (shown.value) WalkInSaleScreen(b, url, "biz-1", "Comercio Demo", "Ana", onSaleComplete = {}) }
        onNodeWithTag("walkin-product-prod-1").performClick()
        waitForText("Cobrar ${formatCurrency(350000)}")
        // Taking the screen out of composition and bringing it back must show the same cart again.
        shown.value = false
        waitForIdle()
        shown.value = true
        waitForText("Cobrar ${formatCurrency(350000)}")
    }

    @Test
    fun `a sale made without the server is queued and reaches it once it is back`() = runComposeUiTest {
        val b = bootstrap()
        val port = server.port
        // The bootstrap is loaded before the stop, since the stopped server cannot supply it. The
        // card sale is then kept in the outbox with type "sale".
        server.stop()
        showSale(b)
        onNodeWithTag("walkin-product-prod-1").performClick()
        onNodeWithTag("walkin-pay-TARJETA").performClick()
        onNodeWithTag("walkin-charge").performClick()
        waitForText("Sin conexión")
        assertEquals(listOf("sale"), OutboxStore.all().map { it.type })

        // Restarting on the same port and data file lets the queued sale reach the same url. flush
        // sends it, and the outbox empties once it is delivered.
        server = startStubServer(port, dataFile)
        OutboxWorker.flush(url, b.login.accessToken)
        waitUntil(timeoutMillis = 10_000) { OutboxStore.all().isEmpty() }
        val sale = sales().single()
        assertEquals(350000L, sale.long("totalCents"))
        assertEquals("DTE-39-1", sale.str("saleDocumentId")) // the queued boleta was emitted after it
    }

    @Test
    fun `internal consumption is recorded without tax and with its own payment method`() = runComposeUiTest {
        val b = bootstrap()
        setContent { ConsumptionScreen(b, url, "biz-1", "Comercio Demo", "Ana", onSaleComplete = {}) }
        onNodeWithTag("consumo-item-inv-1").performClick()
        // Consumption is stored as a sale with method CONSUMO_INTERNO, a fixed customer name and a
        // tax rate of 0, and it still lowers the stock from 20 to 19.
        onNodeWithTag("consumo-confirm").performClick()
        waitForText("Consumo registrado correctamente")
        val sale = sales().single()
        assertEquals("CONSUMO_INTERNO", sale.str("paymentMethod"))
        assertEquals("Colación personal", sale.str("customerName"))
        assertEquals(0.0, sale.double("taxRate"))
        assertEquals(19.0, stock("inv-1"))
    }
}
