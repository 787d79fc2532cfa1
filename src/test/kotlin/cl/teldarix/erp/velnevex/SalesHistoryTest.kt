/*
 * Tests the "Ventas" screen and the sale API calls behind it against the test server. seed() runs
 * before each test and adds a unit item, a weighed item and a prepared product that uses 0.1 of
 * the weighed item. It also sets the business tier and sends boleta printing to a fake ESC/POS
 * printer that writes files into a temp directory. Sales are made through ErpApi.createSale, so
 * stock changes happen on the server, and the tests read them back from server state. Print
 * settings, emission mode and user preferences are process-wide, so tearDown and the finally
 * blocks reset them for the next test.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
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
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stub.double
import stub.str
import stub.with
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId

/** "Ventas": the sales history, its detail, reprint, void and tax document, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
class SalesHistoryTest {
    private val server = startTestServer()
    private val url get() = "localhost:${server.port}"
    private val printDir: File = Files.createTempDirectory("prints").toFile()
    /**
     * Login runs while the instance is built, once per test, before seed(). token reads from this
     * response.
     */
    private val login = runBlocking { ErpApi.login(url, SEED_EMAIL, SEED_PASSWORD) }
    private val token get() = login.accessToken

    @BeforeEach
    fun seed() {
        // The printing layer writes its output here; the reprint test reads "STUB-ESCPOS-1.bin"
        // back from this directory.
        System.setProperty("stub.print.dir", printDir.path)
        PrintSettings.setPrinter(PrintJobType.BOLETA, "print:STUB-ESCPOS", "STUB-ESCPOS")
        PrintSettings.setFormat(PrintJobType.BOLETA, PrintFormat.ESC_POS)
        server.state.insert("inventory", Json.parseToJsonElement("""{"id":"inv-1","businessId":"biz-1","name":"Bebida Cola","stock":20,"unit":"unidad","priceCents":120000,"status":"ACTIVE"}""").jsonObject)
        server.state.insert("inventory", Json.parseToJsonElement("""{"id":"inv-2","businessId":"biz-1","name":"Queso granel","stock":5,"unit":"kg","isWeighted":true,"priceCents":1200000,"status":"ACTIVE"}""").jsonObject)
        // Each Sándwich uses 0.1 kg of inv-2, so selling prepared products draws down the weighed
        // cheese.
        server.state.insert("products", Json.parseToJsonElement("""{"id":"prod-1","businessId":"biz-1","name":"Sándwich","salePriceCents":350000,"status":"ACTIVE","ingredients":[{"inventoryItemId":"inv-2","quantity":0.1}]}""").jsonObject)
        // Gives the business an emission tier so that boleta documents can be emitted for its
        // sales.
        server.state.update("businesses", { it.str("id") == "biz-1" }) { it.with("emissionTier" to "boleta") }
    }

    @AfterEach
    fun tearDown() {
        server.stop()
        printDir.deleteRecursively()
        // Undoes the printer and format set in seed(); these settings outlive the test instance.
        PrintSettings.setPrinter(PrintJobType.BOLETA, "", "")
        PrintSettings.setFormat(PrintJobType.BOLETA, PrintFormat.AUTO)
        java.util.prefs.Preferences.userRoot().node("velnevex").clear()
    }

    /**
     * Builds one sale line in the map shape createSale takes; source is "inventory" for stock
     * items or "prepared" for products with ingredients.
     */
    private fun line(source: String, refId: String, name: String, quantity: Double, unitPriceCents: Long) =
        mapOf("source" to source, "refId" to refId, "name" to name, "quantity" to quantity, "unitPriceCents" to unitPriceCents)

    private fun sell(method: String, vararg lines: Map<String, Any?>): String = runBlocking {
        // All other createSale arguments are fixed; the new sale's id is read from the response
        // map.
        ErpApi.createSale(url, token, "biz-1", "BOLETA", "", "", method, "Ana", 0.19, lines.toList())["id"] as String
    }

    private fun bootstrap(): ErpBootstrap = runBlocking { ErpApi.loadBootstrap(url, token, login, "biz-1") }

    private fun stock(id: String) = server.state.byId("inventory", id)!!.double("stock")!!

    private fun ComposeUiTest.showSales() {
        // The bootstrap is kept in state so that onRefresh, called after actions such as a void,
        // recomposes the screen with fresh data.
        val b = mutableStateOf(bootstrap())
        setContent { SalesManagerScreen(b.value, url, token, "biz-1", "Comercio Demo", onRefresh = { b.value = bootstrap() }) }
    }

    /**
     * Counts exact-text matches, so the same amount in two places gives 2.
     */
    private fun ComposeUiTest.count(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * Matches substrings and waits up to ten seconds, because the screen loads its data
     * asynchronously.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `today's sales are listed with their totals by method and a row opens to its detail`() = runComposeUiTest {
        sell("EFECTIVO", line("inventory", "inv-1", "Bebida Cola", 2.0, 120000))
        val card = sell("TARJETA", line("prepared", "prod-1", "Sándwich", 1.0, 350000))
        showSales()
        // A sale row is labelled with the last six characters of its id.
        waitForText("Venta #${card.takeLast(6)}")
        // The total card, then each method's card beside its sale's row.
        assertEquals(1, count(formatCurrency(590000)))
        assertEquals(2, count(formatCurrency(240000)))
        assertEquals(2, count(formatCurrency(350000)))
        onNodeWithText("2 ventas").assertExists()
        onNodeWithText("Efectivo").assertExists()
        onNodeWithText("Tarjeta").assertExists()
        onNodeWithText("Venta #${card.takeLast(6)}").performClick()
        waitForText("Sándwich")
        waitForText("Sin documento tributario emitido")
        // Moving to the previous period shows it empty, since every sale was made today.
        onNode(hasContentDescription("Anterior")).performClick()
        waitForText("Sin ventas en este periodo")
    }

    @Test
    fun `a reprint sends the emitted boleta with its folio to the receipt printer`() = runComposeUiTest {
        val id = sell("EFECTIVO", line("inventory", "inv-1", "Bebida Cola", 1.0, 120000))
        // Emitting first gives the sale a document with folio 1, which the reprint must carry.
        val emitted = runBlocking { ErpApi.emitSaleDocument(url, token, "biz-1", EmitSaleRequest(saleId = id, documentType = "BOLETA")) }
        assertTrue(emitted.ok)
        showSales()
        waitForText("Venta #")
        onNode(hasContentDescription("Reimprimir Boleto")).performClick()
        onNodeWithText("Reimprimir").performClick()
        waitForText("Boleta reimpresa · Folio 1 con timbre")
        // The first print job's file is decoded with the IBM437 code page so that "N°" compares
        // correctly.
        val receipt = String(File(printDir, "STUB-ESCPOS-1.bin").readBytes(), charset("IBM437"))
        assertTrue("Bebida Cola" in receipt, receipt)
        assertTrue("Folio N° 1" in receipt, receipt)
    }

    @Test
    fun `a reprint the printer does not take is reported as an error`() = runBlocking {
        // With no printer configured, the reprint has nowhere to send its job.
        PrintSettings.setPrinter(PrintJobType.BOLETA, "", "")
        val id = sell("EFECTIVO", line("inventory", "inv-1", "Bebida Cola", 1.0, 120000))
        val sale = bootstrap().overview.recentSales.single { it.id == id }
        val result = mutableStateOf<String?>(null)
        val printing = mutableStateOf(true)
        // The two amounts add up to the sale's 120,000 cents.
        reprintReceiptBoleta(url, token, "biz-1", sale, "Comercio Demo", 100840, 19160, "", result, printing)
        assertEquals("Error al reimprimir la boleta", result.value)
        assertEquals(false, printing.value)
        // A failed reprint must leave no print file behind.
        assertEquals(0, printDir.listFiles()!!.size)
    }

    @Test
    fun `a void shows the sale, marks it voided with its reason and gives its stock back`() = runComposeUiTest {
        // Three units are sold from a stock of 20, so 17 are left.
        val id = sell("EFECTIVO", line("inventory", "inv-1", "Bebida Cola", 3.0, 120000))
        assertEquals(17.0, stock("inv-1"))
        showSales()
        waitForText("Venta #")
        onNodeWithText("Venta #${id.takeLast(6)}").performClick()
        onNodeWithText("Anular Venta").performClick()
        // The void dialog shows the sale's total, 3 × 120,000 = 360,000.
        onNodeWithText("Cliente - ${formatCurrency(360000)}").assertExists()
        onNode(hasSetTextAction() and hasText("Motivo")).performTextInput("Cliente se arrepintió")
        // The Anular button is expected to be enabled only after a reason has been entered.
        onNodeWithText("Anular").assertIsEnabled().performClick()
        waitForText("Anulada")
        val sale = server.state.byId("sales", id)!!
        assertEquals("VOIDED", sale.str("status"))
        assertEquals("Cliente se arrepintió", sale.str("voidReason"))
        assertEquals(20.0, stock("inv-1"))
        onNodeWithText("Anular Venta").assertDoesNotExist()
        // The period is still listed, but a voided sale no longer counts towards its total.
        onNodeWithText("Sin ventas en este periodo").assertDoesNotExist()
        onNodeWithText("0 ventas").assertExists() // the voided sale no longer counts
    }

    @Test
    fun `an open sale shows its tax document`() = runComposeUiTest {
        val id = sell("TARJETA", line("inventory", "inv-1", "Bebida Cola", 1.0, 120000))
        // Emitting in the production environment changes how the document line reads on screen.
        runBlocking { ErpApi.emitSaleDocument(url, token, "biz-1", EmitSaleRequest(saleId = id, documentType = "BOLETA", ambiente = "produccion")) }
        showSales()
        waitForText("Venta #")
        onNodeWithText("Venta #${id.takeLast(6)}").performClick()
        // The document line shows the type, folio, environment and the start of the track id.
        waitForText("Boleta electrónica · Folio 1 · Producción · TrackID T39-1-")
    }

    @Test
    fun `Emisión SII shows the business's tier, its SII data and the mode its SII environment sets`() = runComposeUiTest {
        server.state.update("businesses", { it.str("id") == "biz-1" }) { it.with("emissionTier" to "boleta-factura", "siiEnvironment" to "PROD") }
        val b = mutableStateOf<ErpBootstrap?>(bootstrap())
        // Takes the SII environment from the loaded business, which sets the process-wide emission
        // mode that the screen shows.
        syncSiiEnvironment(b)
        try {
            setContent { EmissionConfigScreen(b.value!!, onBack = {}) }
            onNodeWithText("Emite Boleta y Factura").assertExists()
            onNodeWithText("Modo: PRODUCCIÓN").assertExists()
            onNodeWithText("RUT y certificado PFX configurados (estado: Certificado vigente)").assertExists()
        } finally {
            // Puts the mode back to certification so later tests do not inherit production.
            EmissionSettings.changeMode(EmissionSettings.MODE_CERT)
        }
    }

    @Test
    fun `period windows are the day, the 7 days ending today, the calendar month and the year, moved by the offset`() {
        val today = LocalDate.of(2026, 3, 4)
        // Offset -1 on "Dia" moves one day back.
        assertEquals(LocalDate.of(2026, 3, 3) to LocalDate.of(2026, 3, 3), salesPeriodWindow("Dia", -1, today))
        // A week is the seven days ending today; offset -1 moves the window back seven days in one
        // block.
        assertEquals(LocalDate.of(2026, 2, 19) to LocalDate.of(2026, 2, 25), salesPeriodWindow("Semana", -1, today))
        // A month window is the whole previous calendar month, ending on its last day, which here
        // is the 28th.
        assertEquals(LocalDate.of(2026, 2, 1) to LocalDate.of(2026, 2, 28), salesPeriodWindow("Mes", -1, today))
        assertEquals(LocalDate.of(2025, 1, 1) to LocalDate.of(2025, 12, 31), salesPeriodWindow("Año", -1, today))
        // A sale belongs to the local day it was made on, at the window's first and last instants.
        val zone = ZoneId.systemDefault()
        // Timestamps are written as local offset date-times, just as the server returns them.
        fun at(day: LocalDate, h: Int, m: Int) = day.atTime(h, m).atZone(zone).toOffsetDateTime().toString()
        val sales = listOf(
            RecentSaleSummary("a", createdAt = at(LocalDate.of(2026, 2, 26), 0, 0)),
            RecentSaleSummary("b", createdAt = at(LocalDate.of(2026, 2, 25), 23, 59)),
            RecentSaleSummary("c", createdAt = at(today, 23, 59)),
            RecentSaleSummary("d", createdAt = null),
        )
        // "a" at midnight on the window's first day and "c" at 23:59 today belong to this week;
        // "b" one minute earlier belongs to the week before; "d" has no timestamp and falls in no
        // window.
        assertEquals(listOf("a", "c"), salesOfPeriod(sales, "Semana", 0, today).map { it.id })
        assertEquals(listOf("b"), salesOfPeriod(sales, "Semana", -1, today).map { it.id })
        assertEquals(listOf("c"), salesOfPeriod(sales, "Dia", 0, today).map { it.id })
        assertEquals(listOf("c"), salesOfPeriod(sales, "Mes", 0, today).map { it.id })
    }

    @Test
    fun `totals by method group the method in any case, leave voided sales out and go from largest`() {
        val sales = listOf(
            RecentSaleSummary("1", paymentMethod = "EFECTIVO", totalCents = 1000, status = "PAID"),
            RecentSaleSummary("2", paymentMethod = "efectivo", totalCents = 500, status = "PAID"),
            RecentSaleSummary("3", paymentMethod = "TARJETA", totalCents = 3000, status = "PAID"),
            RecentSaleSummary("4", paymentMethod = "TARJETA", totalCents = 9000, status = "VOIDED"),
            RecentSaleSummary("5", paymentMethod = "", totalCents = 200, status = "PAID"),
        )
        // "EFECTIVO" and "efectivo" merge into 1,500 over 2 sales; the voided 9,000 card sale is
        // dropped; an empty method becomes "Sin medio"; groups are sorted by total, largest first.
        assertEquals(
            listOf(Triple("Tarjeta", 3000L, 1), Triple("Efectivo", 1500L, 2), Triple("Sin medio", 200L, 1)),
            paymentMethodSummaries(sales).map { Triple(it.label, it.totalCents, it.count) },
        )
    }

    @Test
    fun `voiding gives back a prepared product's ingredients and is refused twice or without a reason`() = runBlocking {
        val id = sell("EFECTIVO", line("prepared", "prod-1", "Sándwich", 2.0, 350000), line("inventory", "inv-2", "Queso granel", 0.25, 1200000))
        // Two sándwiches use 2 × 0.1 = 0.2 kg and the direct line uses 0.25, leaving 4.55 kg; the
        // tolerance absorbs floating-point error.
        assertEquals(5.0 - 0.2 - 0.25, stock("inv-2"), 1e-9)
        // A reason made only of spaces is refused, just as an empty one would be.
        val blank = assertThrows(ApiException::class.java) { runBlocking { ErpApi.voidSaleDocument(url, token, "biz-1", id, reason = "  ") } }
        assertTrue(blank.message!!.contains("Indica el motivo de la anulación"), blank.message)
        ErpApi.voidSaleDocument(url, token, "biz-1", id, reason = "Error de digitación", customerRut = "11.111.111-1")
        // The void restores both the ingredient use and the direct line, bringing stock back to 5.
        assertEquals(5.0, stock("inv-2"), 1e-9)
        assertEquals("11.111.111-1", server.state.byId("sales", id)!!.str("voidCustomerRut"))
        val again = assertThrows(ApiException::class.java) { runBlocking { ErpApi.voidSaleDocument(url, token, "biz-1", id, reason = "Otra vez") } }
        assertTrue(again.message!!.contains("La venta ya está anulada"), again.message)
        // The refused second void must not restore the stock again.
        assertEquals(5.0, stock("inv-2"), 1e-9)
    }
}
