/*
 * Checks the reports module from seeded rows to what users see. Each test writes sales, and
 * sometimes inventory, straight into the test server's state. It loads them through the real login
 * and bootstrap calls, then checks either the composed screens or the report, chart and PDF
 * builders. The fixture has a paid sale today, a paid sale yesterday and a voided sale today. So
 * every expected all-period total is 150,000 + 250,000 = 400,000 cents, with the voided 999,900
 * left out. Extra rows must be inserted before bootstrap() runs so that the loaded snapshot
 * contains them.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import cl.teldarix.erp.core.ui.format.formatCurrency
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.ZoneId

@OptIn(ExperimentalTestApi::class)
class ReportsTest {
    /**
     * JUnit builds a fresh instance for each test method, so each test starts its own server and
     * tearDown stops it.
     */
    private val server = startTestServer()
    /**
     * Read once, so every seeded sale and every expected interval in a test refer to the same day.
     */
    private val today = LocalDate.now()

    @AfterEach
    fun tearDown() = server.stop()

    /**
     * Each sale carries a single item whose line total equals the sale total. Product figures
     * therefore match sale figures in the assertions.
     */
    private fun sale(id: String, day: LocalDate, cents: Long, method: String, seller: String, product: String, qty: Double, status: String = "PAID") {
        server.state.insert("sales", buildJsonObject {
            put("id", id); put("businessId", "biz-1"); put("status", status); put("totalCents", cents)
            put("paymentMethod", method); put("attendedBy", seller)
            // Noon local time is turned into an instant, so the sale lands on the intended local
            // day for any zone offset up to twelve hours.
            put("createdAt", day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toString())
            put("items", buildJsonArray {
                add(buildJsonObject { put("productName", product); put("quantity", qty); put("totalPriceCents", cents) })
            })
        })
    }

    /** Three sales on two days (one voided) loaded through the program's bootstrap. */
    private fun bootstrap(): ErpBootstrap = runBlocking {
        // The rows are inserted before login and bootstrap, so the bootstrap request already sees
        // all three sales.
        sale("s1", today, 150_000, "EFECTIVO", "Ana", "Café", 3.0)
        sale("s2", today.minusDays(1), 250_000, "TARJETA", "Bruno", "Torta", 1.0)
        sale("s3", today, 999_900, "EFECTIVO", "Ana", "Café", 9.0, status = "VOIDED")
        val base = "localhost:${server.port}"
        // The login response is passed on to loadBootstrap together with its token; the business
        // id matches the seeded rows.
        val login = ErpApi.login(base, SEED_EMAIL, SEED_PASSWORD)
        ErpApi.loadBootstrap(base, login.accessToken, login, "biz-1")
    }

    @Test
    fun `a report shows its figures for today on the reports screen`() = runComposeUiTest {
        val b = bootstrap()
        setContent { ReportsScreen(b) }
        onNodeWithText("Ventas por medio de pago").performClick()
        // The default range is expected to show only today's paid cash sale, 150,000, and not
        // yesterday's card sale.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Efectivo")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(onAllNodes(hasText(formatCurrency(150_000))).fetchSemanticsNodes().isNotEmpty())
        // Widening to every date adds yesterday's 250,000, giving 400,000; the voided sale still
        // does not count.
        onNodeWithText("Todo").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(formatCurrency(400_000))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `each report aggregates the period and leaves voided sales out`() {
        // Low stock: a weighed item with float noise in its stock, and a whole-unit one
        listOf(Triple("Queso", 1.4000000000000004, true), Triple("Pan", 3.0, false)).forEach { (name, stock, weighed) ->
            server.state.insert("inventory", buildJsonObject {
                // A minimum of 5 is above both stocks, so both items must be listed as low.
                put("id", name); put("businessId", "biz-1"); put("name", name); put("stock", stock); put("minimumStock", 5.0); put("isWeighted", weighed)
            })
        }
        val b = bootstrap()
        val low = buildReport(reportCatalog.first { it.id == "low_stock" }, reportInterval(ReportRange.TODO, today), b)
        // Expected formatting: the float noise is trimmed to "1.4", whole values show no decimals,
        // and the unit comes from isWeighted ("kg" or "unidad").
        assertEquals(listOf(listOf("Queso", "1.4", "5", "kg"), listOf("Pan", "3", "5", "unidad")), low.table!!.rows)
        val all = reportInterval(ReportRange.TODO, today)
        val byDay = buildReport(reportCatalog.first { it.id == "sales_by_day" }, all, b)
        // KPIs are total, count and average: 400,000 over 2 paid sales gives 200,000.
        assertEquals(listOf(formatCurrency(400_000), "2", formatCurrency(200_000)), byDay.kpis.map { it.value })
        // With the date column dropped, the rows go oldest first: yesterday's single 250,000 sale,
        // then today's 150,000.
        assertEquals(listOf(listOf("1", formatCurrency(250_000)), listOf("1", formatCurrency(150_000))), byDay.table!!.rows.map { it.drop(1) })
        val sellers = buildReport(reportCatalog.first { it.id == "sales_by_seller" }, reportInterval(ReportRange.AYER, today), b)
        // Only yesterday's sale falls in AYER, so its seller holds the whole share, shown as 100%.
        assertEquals(listOf(listOf("Bruno", "1", formatCurrency(250_000), "100%")), sellers.table!!.rows)
        val products = buildReport(reportCatalog.first { it.id == "top_products" }, reportInterval(ReportRange.HOY, today), b)
        // The voided sale of 9 units is excluded, so the product shows only the 3 paid units.
        assertEquals(listOf(listOf("Café", "3", formatCurrency(150_000))), products.table!!.rows)
    }

    @Test
    fun `period boundaries start the week on Monday and a custom range is inclusive`() {
        val wednesday = LocalDate.of(2026, 12, 16)
        // A Wednesday maps back two days to its Monday, MES starts on the first of the month, and
        // both intervals end on the given day.
        assertEquals(LocalDate.of(2026, 12, 14) to wednesday, reportInterval(ReportRange.SEMANA, wednesday))
        assertEquals(LocalDate.of(2026, 12, 1) to wednesday, reportInterval(ReportRange.MES, wednesday))
        val b = bootstrap()
        // Start and end are both yesterday, so the yesterday sale's 250,000 must be included for
        // the custom range to count as inclusive.
        val custom = reportInterval(ReportRange.RANGO, today, today.minusDays(1), today.minusDays(1))
        assertEquals(formatCurrency(250_000), buildReport(reportCatalog.first(), custom, b).kpis.first().value)
    }

    @Test
    fun `the PDF export is a well-formed file with the report's lines`() {
        // The arguments are title, period label, KPI label/value pairs, column headers and rows.
        val data = ReportExportData("Ventas por día", "Hoy", listOf("Total vendido" to "$1,500"), listOf("Fecha", "Total"), listOf(listOf("16/12/2026", "$1,500")))
        val pdf = renderPdf(data.toPdfLines())
        // A PDF file must begin with the "%PDF-" header bytes.
        assertTrue(String(pdf, 0, 5) == "%PDF-")
        // PDFBox has to parse the bytes before it can extract text, so malformed output fails
        // here.
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        // The title is expected in upper case, and each KPI as "label: value".
        assertTrue(text.contains("VENTAS POR DÍA") && text.contains("Total vendido: $1,500") && text.contains("16/12/2026"), text)
    }

    @Test
    fun `the dashboard chart follows the sales of the period`() {
        val sales = bootstrap().overview.recentSales
        // A WEEK trend has seven bars, one per day; the last two are yesterday (250,000) and today
        // (150,000).
        val trend = chartBars(SalesChartMode.TREND, SalesDataPeriod.WEEK, sales, today)
        assertEquals(7, trend.size)
        assertEquals(listOf(250_000L, 150_000L), trend.takeLast(2).map { it.value })
        val employees = chartBars(SalesChartMode.EMPLOYEES, SalesDataPeriod.ALL, sales, today)
        // Seller bars go from largest total down.
        assertEquals(listOf("Bruno" to 250_000L, "Ana" to 150_000L), employees.map { it.label to it.value })
        // Only today's paid sale counts for TODAY; the voided one adds nothing.
        assertEquals(listOf(150_000L), chartBars(SalesChartMode.PRODUCTS, SalesDataPeriod.TODAY, sales, today).map { it.value })
    }

    @Test
    fun `the CRM pipeline filters deals by stage and shows project budgets`() = runComposeUiTest {
        setContent { CrmScreen() }
        // The first three editable fields take the deal's title, a contact name and an amount, in
        // that order.
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Catering boda")
        fields[1].performTextInput("Paula")
        fields[2].performTextInput("300000")
        onNodeWithText("Agregar").performClick()
        onNodeWithText("Catering boda").assertExists()
        // Picking another stage filter hides the new deal, which sits in a different stage.
        onNodeWithText("Contactado").performClick()
        onNodeWithText("Catering boda").assertDoesNotExist()
        onNodeWithText("Presupuesto").performClick()
        // On the budget view, the first editable field names a new project.
        onAllNodes(hasSetTextAction())[0].performTextInput("Local nuevo")
        onNodeWithText("Agregar").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("0%")).fetchSemanticsNodes().isNotEmpty() }
    }
}
