package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stub.double
import stub.long
import stub.str
import java.time.Instant

@OptIn(ExperimentalTestApi::class)
class WorkdayTest {
    private val server = startTestServer()
    private val url = "localhost:${server.port}"
    private val token = runBlocking { ErpApi.login(url, SEED_EMAIL, SEED_PASSWORD) }.accessToken

    @AfterEach
    fun tearDown() {
        server.stop()
        OutboxStore.all().forEach { OutboxStore.remove(it.id) }
        LocalAttendanceState.clear()
    }

    private fun bootstrap(): ErpBootstrap = runBlocking {
        val login = ErpApi.login(url, SEED_EMAIL, SEED_PASSWORD)
        ErpApi.loadBootstrap(url, login.accessToken, login, "biz-1")
    }

    private fun openWorkday(openingCents: Long): String =
        runBlocking { ErpApi.openWorkday(url, token, "site-1", openingCents, "biz-1") }.activeWorkday!!.id

    private fun sale(workdayId: String, cents: Long, method: String, status: String = "PAID", by: String = "Ana") =
        server.state.insert("sales", buildJsonObject {
            put("id", "sale-${server.state.all("sales").size + 1}"); put("businessId", "biz-1")
            put("workdaySessionId", workdayId); put("totalCents", cents); put("paymentMethod", method)
            put("attendedBy", by); put("createdAt", Instant.now().toString()); put("status", status)
        })

    private fun workday(id: String): JsonObject = server.state.byId("workdays", id)!!

    @Test
    fun `each workday opens from the screen with the opening cash typed for it`() = runComposeUiTest {
        val boot = mutableStateOf(bootstrap())
        setContent { WorkdayScreen(boot.value, url, "biz-1", {}, { boot.value = bootstrap() }, {}) }
        for (cash in listOf("20000", "15000")) {
            onNodeWithText("Abrir jornada").performClick()
            onNodeWithTag("workday-opening-cash").performTextInput(cash)
            onNodeWithText("Saltar conteo").performClick()
            waitUntil(timeoutMillis = 10_000) { boot.value.overview.activeWorkday != null }
            runBlocking { ErpApi.closeWorkday(url, token, boot.value.overview.activeWorkday!!.id, 0, businessId = "biz-1") }
            boot.value = bootstrap()
        }
        assertEquals(listOf(2_000_000L, 1_500_000L), server.state.all("workdays").map { it.long("openingCashCents") })
    }

    @Test
    fun `an opening count of a weighed item adjusts its stock by the fraction, online and queued`() = runComposeUiTest {
        server.state.insert("inventory", buildJsonObject {
            put("id", "inv-queso"); put("businessId", "biz-1"); put("name", "Queso granel"); put("unit", "kg"); put("stock", 2.0); put("status", "ACTIVE")
        })
        val boot = mutableStateOf(bootstrap())
        setContent { WorkdayScreen(boot.value, url, "biz-1", {}, { boot.value = bootstrap() }, {}) }
        onNodeWithText("Abrir jornada").performClick()
        onNodeWithTag("workday-opening-cash").performTextInput("10000")
        onNodeWithText("CONTINUAR AL CONTEO").performClick()
        onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("2.5")
        onNodeWithText("Aplicar conteo").performClick()
        waitUntil(timeoutMillis = 10_000) { server.state.all("inventoryMovements").isNotEmpty() }
        assertEquals(2.5, server.state.byId("inventory", "inv-queso")!!.double("stock"))
        enqueueStockAdjust("biz-1", "inv-queso", -0.25, "")
        OutboxWorker.flush(url, token)
        waitUntil(timeoutMillis = 10_000) { OutboxStore.pendingCount() == 0 }
        assertEquals(2.25, server.state.byId("inventory", "inv-queso")!!.double("stock"))
    }

    @Test
    fun `an open without the server is queued and replayed`() {
        val error = mutableStateOf("")
        var done = false
        runBlocking {
            submitWorkday(
                false, null, "localhost:1", bootstrap(), "biz-1", "site-1", mutableStateOf("15000"),
                mutableStateOf(""), mutableStateOf(""), error, mutableStateOf(true),
            ) { done = true }
        }
        assertTrue(done)
        assertEquals("", error.value)
        assertEquals(1, OutboxStore.pendingCount())
        OutboxWorker.flush(url, token)
        val deadline = System.currentTimeMillis() + 10_000
        while (OutboxStore.pendingCount() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(1_500_000L, server.state.all("workdays").single().long("openingCashCents"))
    }

    @Test
    fun `a close the server refuses on replay stays queued`() {
        enqueueWorkdayClose("biz-1", "no-such-workday", 1_000_000, "")
        OutboxWorker.flush(url, token)
        val deadline = System.currentTimeMillis() + 10_000
        while (OutboxStore.all().firstOrNull()?.attempts == 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(1, OutboxStore.all().single().attempts)
    }

    @Test
    fun `closing sends the counted cash and a note with the reconciliation`() {
        val id = openWorkday(2_000_000)
        val boot = bootstrap()
        val done = mutableStateOf(false)
        runBlocking {
            runWorkdayClose(
                url, boot, boot.overview.activeWorkday!!, 2_700_000, ShiftCashSummary(2_000_000, 800_000), 400_000, 400_000,
                "biz-1", mutableStateOf("Retiro para banco"), mutableStateOf(emptyList()), done, mutableStateOf(""), mutableStateOf(true),
            )
        }
        assertTrue(done.value)
        assertEquals("CLOSED", workday(id).str("status"))
        assertEquals(2_700_000L, workday(id).long("closingCashCents"))
        assertEquals(
            "Efectivo: contado $27,000, esperado $28,000, diferencia -$1,000 | Tarjeta: liquidado $4,000, esperado $4,000, diferencia $0 | Retiro para banco",
            workday(id).str("note"),
        )
    }

    @Test
    fun `each close from the screen starts with an empty note`() = runComposeUiTest {
        val boot = mutableStateOf(bootstrap())
        setContent { WorkdayScreen(boot.value, url, "biz-1", {}, {}, {}) }
        for (note in listOf("Cierre normal", "")) {
            openWorkday(2_000_000)
            boot.value = bootstrap()
            onAllNodesWithText("Cerrar jornada").onFirst().performClick()
            onNodeWithTag("workday-counted-cash").performTextInput("20000")
            onNodeWithText("USAR ESTE MONTO Y CONTINUAR").performClick()
            onNodeWithText("Continuar").performClick()
            onNodeWithText("Saltar conteo").performClick()
            if (note.isNotEmpty()) onNode(hasSetTextAction() and hasText("Nota de cierre (opcional)")).performTextInput(note)
            onAllNodesWithText("Cerrar jornada").onLast().performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Listo").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Listo").performClick()
        }
        val notes = server.state.all("workdays").map { it.str("note")!!.substringAfterLast("| ") }
        assertEquals(listOf("Cierre normal", "Cierre de jornada"), notes)
    }

    @Test
    fun `a shift change closes with the counted cash and reopens with it`() {
        val id = openWorkday(2_000_000)
        val boot = bootstrap()
        runBlocking {
            shiftChangeClose(
                url, boot, boot.overview.activeWorkday!!, 2_700_000, "biz-1", "site-1", mutableStateOf("Entregado a Bruno"),
                {}, mutableStateOf(""), mutableStateOf(true),
            )
        }
        assertEquals("Cambio de turno: Entregado a Bruno", workday(id).str("note"))
        assertEquals(2_700_000L, workday(id).long("closingCashCents"))
        val next = server.state.all("workdays").single { it.str("status") == "OPEN" }
        assertEquals(2_700_000L, next.long("openingCashCents"))
    }

    @Test
    fun `the reconciliation shows the expected cash and books a shortfall as an expense`() = runComposeUiTest {
        val id = openWorkday(2_000_000)
        sale(id, 500_000, "EFECTIVO"); sale(id, 300_000, "cash"); sale(id, 400_000, "DEBITO")
        val boot = bootstrap()
        setContent { WorkdayScreen(boot, url, "biz-1", {}, {}, {}, initialTab = "cuadre") }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("$28,000")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Ajuste de caja").performClick()
        onNodeWithTag("workday-counted-cash").performTextInput("27000")
        onNodeWithText("-$1,000").assertExists()
        onNodeWithText("Registrar ajuste").performClick()
        waitUntil(timeoutMillis = 10_000) { server.state.all("financeEntries").isNotEmpty() }
        val entry = server.state.all("financeEntries").single()
        assertEquals("AJUSTE_CAJA", entry.str("category"))
        assertEquals("EXPENSE", entry.str("type"))
        assertEquals(100_000L, entry.long("amountCents"))
        assertEquals(id, entry.str("workdaySessionId"))
    }

    @Test
    fun `a surplus is booked as income`() {
        openWorkday(0)
        runBlocking {
            submitCashReconciliation(
                url, bootstrap(), "biz-1", 50_000, 1_050_000, ShiftCashSummary(1_000_000), 0, 0, mutableStateOf(""),
                {}, mutableStateOf(""), mutableStateOf(true),
            )
        }
        val entry = server.state.all("financeEntries").single()
        assertEquals("SALE", entry.str("type"))
        assertEquals(50_000L, entry.long("amountCents"))
    }

    @Test
    fun `expected cash is the opening cash plus the cash sales only`() {
        val sales = listOf(
            WorkdayDetailSale(totalCents = 500_000, paymentMethod = "Efectivo", status = "PAID"),
            WorkdayDetailSale(totalCents = 300_000, paymentMethod = "cash", status = "PAID"),
            WorkdayDetailSale(totalCents = 900_000, paymentMethod = "cash", status = "VOIDED"),
            WorkdayDetailSale(totalCents = 400_000, paymentMethod = "Tarjeta de Débito", status = "PAID"),
            WorkdayDetailSale(totalCents = 200_000, paymentMethod = "CREDITO", status = "PAID"),
            WorkdayDetailSale(totalCents = 100_000, paymentMethod = "transferencia", status = "PAID"),
            WorkdayDetailSale(totalCents = 150_000, paymentMethod = "Débito", status = "PAID"),
            WorkdayDetailSale(totalCents = 50_000, paymentMethod = "Crédito", status = "PAID"),
        )
        val summary = paymentSummaryOf(sales)
        assertEquals(PaymentSummary(800_000, 550_000, 250_000, 100_000, 0), summary)
        assertEquals(2_800_000L, ShiftCashSummary(2_000_000, summary.cashCents).expectedCashCents)
    }

    @Test
    fun `an employee checks in and out of the open workday, with the minutes worked`() {
        val id = openWorkday(0)
        val boot = bootstrap()
        val ana = boot.overview.team.first { it.name == "Ana" }
        val overview = mutableStateOf<ErpOverviewResponse?>(null)
        val error = mutableStateOf("")
        fun mark(action: String, checkedIn: Boolean) = runBlocking {
            teamMemberActionShiftUpdate(
                action, checkedIn, url, token, "biz-1", overview.value?.attendance?.firstOrNull { it.status == "CHECKED_IN" },
                ana, boot.overview.activeWorkday!!, { overview.value = it }, { error.value = it }, {},
            )
        }
        mark("checkin", false)
        assertEquals("CHECKED_IN", overview.value!!.team.first { it.id == ana.id }.attendanceStatus)
        val record = server.state.all("attendance").single()
        assertEquals(id, record.str("workdaySessionId"))
        server.state.updateById("attendance", record.str("id")!!) {
            JsonObject(it + ("checkedInAt" to kotlinx.serialization.json.JsonPrimitive(Instant.now().minusSeconds(135 * 60 + 5).toString())))
        }
        mark("checkout", true)
        assertEquals("", error.value)
        val out = overview.value!!.attendance.single()
        assertEquals("CHECKED_OUT", out.status)
        assertEquals(135, out.durationMinutes)
    }

    @Test
    fun `an employee checks in from the attendance tab behind her PIN`() = runComposeUiTest {
        val id = openWorkday(0)
        val boot = bootstrap()
        val updated = mutableStateOf<ErpOverviewResponse?>(null)
        setContent { WorkdayScreen(boot, url, "biz-1", { updated.value = it }, {}, {}, initialTab = "asistencia") }
        onAllNodesWithText("Marcar entrada")[0].performClick()
        "9999".forEach { onNodeWithText(it.toString()).performClick() }
        onNodeWithText("VERIFICAR").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("PIN incorrecto")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(server.state.all("attendance").isEmpty())
        "1234".forEach { onNodeWithText(it.toString()).performClick() }
        onNodeWithText("VERIFICAR").performClick()
        waitUntil(timeoutMillis = 10_000) { updated.value != null }
        val record = server.state.all("attendance").single()
        assertEquals("sp-1" to id, record.str("salespersonId") to record.str("workdaySessionId"))
        assertEquals("CHECKED_IN", updated.value!!.team.first { it.id == "sp-1" }.attendanceStatus)
    }

    @Test
    fun `a sale made in the open workday lists its stock movement in the workday's detail`() {
        val id = openWorkday(2_000_000)
        server.state.insert("inventory", buildJsonObject {
            put("id", "inv-1"); put("businessId", "biz-1"); put("name", "Pan"); put("stock", 10.0); put("priceCents", 100_000)
        })
        val item = bootstrap().overview.inventorySnapshot.single()
        val detail = runBlocking {
            ErpApi.createSale(url, token, "biz-1", "BOLETA", "", "", "EFECTIVO", "Ana", 0.0, listOf(inventorySaleLineMap(item, 3)))
            ErpApi.getWorkdayDetail(url, token, "biz-1", id)
        }
        val movement = detail.movements.single()
        assertEquals(listOf("Pan", "SALE"), listOf(movement.itemName, movement.type))
        assertEquals(listOf(-3.0, 7.0), listOf(movement.quantity, movement.resultingStock))
    }

    @Test
    fun `the history lists the newest workday first and opens one's detail`() = runComposeUiTest {
        val first = openWorkday(1_000_000)
        sale(first, 500_000, "EFECTIVO", by = "Bruno"); sale(first, 700_000, "DEBITO"); sale(first, 900_000, "cash", status = "VOIDED")
        val ana = server.state.all("salespeople").first { it.str("name") == "Ana" }.str("id")!!
        runBlocking {
            ErpApi.checkInEmployee(url, token, "biz-1", first, ana)
            ErpApi.closeWorkday(url, token, first, 1_500_000, "", "biz-1")
        }
        server.state.insert("inventoryMovements", buildJsonObject {
            put("id", "mov-1"); put("businessId", "biz-1"); put("itemName", "Café en grano"); put("type", "COUNT")
            put("quantity", -2.0); put("resultingStock", 8.0); put("createdAt", workday(first).str("openedAt"))
        })
        openWorkday(1_500_000)
        val boot = bootstrap()
        setContent { WorkdayScreen(boot, url, "biz-1", {}, {}, {}) }
        val open = onNodeWithText("Abierta").fetchSemanticsNode().boundsInRoot.top
        val closed = onNodeWithText("Cerrada").fetchSemanticsNode().boundsInRoot.top
        assertTrue(open < closed)
        onNodeWithText("Cerrada").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Jornada cerrada")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("2 · $12,000").assertExists()
        onNodeWithText("Ventas (3)").assertExists()
        onNodeWithText("Asistencia (1)").performClick()
        onNodeWithText("Ana").assertExists()
        onNodeWithText("Movimientos (1)").performClick()
        onNodeWithText("Café en grano").assertExists()
        onNodeWithText("Conteo").assertExists()
    }
}
