/*
 * Drives the team, customer and finance screens and their API calls against a test server:
 * employees created and deleted, a PIN set and removed, a check-in with a PIN, shift marks kept
 * offline, loyalty points and the business points program, and finance entries with the totals
 * they feed. show mounts a screen with a bootstrap it reloads from the server whenever the screen
 * asks, so each UI action is checked after a real round trip. The login runs while the test
 * instance is built, so base, login and token stay fixed for the whole test. The seeded data the
 * tests rely on has two salespeople with different PINs and one customer with 120 points.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class PeopleTest {
    private val server = startTestServer()
    /**
     * A plain value taken once from the port; the server isn't restarted within a test, so it
     * stays right.
     */
    private val base = "localhost:${server.port}"
    /**
     * Runs while JUnit builds the instance, before any test method.
     */
    private val login = runBlocking { ErpApi.login(base, SEED_EMAIL, SEED_PASSWORD) }
    private val token = login.accessToken

    @AfterEach
    fun tearDown() = server.stop()

    private fun bootstrap(): ErpBootstrap = runBlocking { ErpApi.loadBootstrap(base, token, login, "biz-1") }

    /** Shows [screen] with the bootstrap reloaded from the server on each onReload. */
    private fun ComposeUiTest.show(screen: @Composable (ErpBootstrap, () -> Unit) -> Unit) {
        // Loaded before setContent so the first frame already has data.
        val first = bootstrap()
        setContent {
            // remember keeps the reloaded bootstrap across recompositions instead of going back to
            // first.
            val current = remember { mutableStateOf(first) }
            val scope = rememberCoroutineScope()
            // The reload runs in the composition's scope; assigning current.value recomposes the
            // screen with the new bootstrap.
            screen(current.value) { scope.launch { current.value = ErpApi.loadBootstrap(base, token, login, "biz-1") } }
        }
    }

    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Taps one keypad button per character; onNodeWithText fails unless exactly one node shows
     * that digit.
     */
    private fun ComposeUiTest.pressDigits(pin: String) = pin.forEach { onNodeWithText(it.toString()).performClick() }

    @Test
    fun `an employee is created and deleted from the team screen`() = runComposeUiTest {
        show { b, reload -> TeamScreen(b, base, "biz-1", reload) {} }
        waitForText("Ana")
        onNodeWithText("Nuevo empleado").performClick()
        onNodeWithText("Nombre").performTextInput("Carlos")
        onNodeWithText("Email").performTextInput("carlos@teldarix.cl")
        onNodeWithText("Crear").performClick()
        waitForText("Carlos")
        assertNotNull(bootstrap().overview.team.firstOrNull { it.name == "Carlos" && it.role == "EMPLOYEE" })

        // The two seeded employees' delete buttons come first, so index 2 is the new employee's;
        // the confirmation dialog adds a fourth button, at index 3.
        onAllNodesWithText("Eliminar")[2].performClick()
        waitForText("¿Eliminar a Carlos?", substring = true)
        onAllNodesWithText("Eliminar")[3].performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Carlos")).fetchSemanticsNodes().isEmpty() }
        // After the deletion only the two seeded employees remain on the server.
        assertEquals(listOf("Ana", "Bruno"), bootstrap().overview.team.map { it.name })
    }

    @Test
    fun `without a connection the shift marks are kept locally and queued`() = runBlocking<Unit> {
        val ana = bootstrap().overview.team.first { it.id == "sp-1" }
        // The outbox isn't cleared in this class, so ids already present are noted to count only
        // the entries this test adds.
        val before = OutboxStore.all().map { it.id }.toSet()
        val errors = mutableListOf<String>()
        var loading = true
        // Nothing listens on port 1: the marks go to the outbox and to LocalAttendanceState.
        teamMemberActionShiftUpdate("checkin", false, "localhost:1", token, "biz-1", null, ana, WorkdaySummary("wd-1", status = "OPEN"),
            { error("sin conexión no hay resumen") }, { errors += it }, { loading = it })
        assertEquals("IN", LocalAttendanceState.get("sp-1"))
        teamMemberActionShiftUpdate("checkout", true, "localhost:1", token, "biz-1", null, ana, WorkdaySummary("wd-1", status = "OPEN"),
            { error("sin conexión no hay resumen") }, { errors += it }, { loading = it })
        assertEquals("OUT", LocalAttendanceState.get("sp-1"))
        assertFalse(loading)
        // Each offline mark is expected to report one error starting with "Marcado sin conexión".
        assertEquals(2, errors.count { it.startsWith("Marcado sin conexión") })
        val queued = OutboxStore.all().filter { it.id !in before }
        assertEquals(2, queued.size)
        // Both stores persist beyond this test, so its entries are removed here.
        queued.forEach { OutboxStore.remove(it.id) }
        LocalAttendanceState.clear()
    }

    @Test
    fun `a PIN is set with its confirmation and removed in the employee settings`() = runComposeUiTest {
        show { b, reload -> TeamScreen(b, base, "biz-1", reload) {} }
        waitForText("Bruno")
        // Index 1 is the second seeded salesperson, sp-2.
        onAllNodesWithText("Configurar")[1].performClick()
        onNodeWithText("Continuar").performClick()
        waitForText("CAMBIAR PIN")

        // Three digits are rejected with the 4-to-8 rule; adding one more makes "1234", which
        // shows the digits entered before the error are kept.
        pressDigits("123")
        onNodeWithText("CAMBIAR PIN").performClick()
        waitForText("El PIN debe tener entre 4 y 8 dígitos")
        pressDigits("4")
        onNodeWithText("CAMBIAR PIN").performClick()
        waitForText("Confirmar PIN")
        // A mismatching confirmation is rejected; the later success with "1234" shows the
        // confirmation entry starts empty again after the mismatch.
        pressDigits("1299")
        onNodeWithText("CONFIRMAR").performClick()
        waitForText("Los PIN no coinciden")
        pressDigits("1234")
        onNodeWithText("CONFIRMAR").performClick()
        waitForText("Este empleado ya puede autenticarse con PIN")
        // The new PIN is checked through the API, so it is known to have reached the server.
        assertTrue(runBlocking { ErpApi.verifySalespersonPin(base, token, "sp-2", "1234") })

        onNodeWithText("Listo").performClick()
        onNodeWithText("Eliminar PIN").performClick()
        waitForText("PIN eliminado")
        assertFalse(bootstrap().overview.team.first { it.id == "sp-2" }.hasPin)
    }

    @Test
    fun `an employee is checked in from the team screen after a wrong PIN and then the right one`() = runComposeUiTest {
        // A workday is opened first, since check-in is done against it.
        runBlocking { ErpApi.openWorkday(base, token, "site-1", 0, "biz-1") }
        show { b, reload -> TeamScreen(b, base, "biz-1", reload) {} }
        waitForText("Bruno")
        onAllNodesWithText("Marcar entrada")[1].performClick()
        // "1234" is not sp-2's PIN, so the first try fails and "4321" succeeds.
        pressDigits("1234")
        onNodeWithText("VERIFICAR").performClick()
        waitForText("PIN incorrecto")
        pressDigits("4321")
        onNodeWithText("VERIFICAR").performClick()
        waitForText("Marcar salida")
        assertEquals("CHECKED_IN", bootstrap().overview.team.first { it.id == "sp-2" }.attendanceStatus)
    }

    @Test
    fun `a PIN is checked by the server and offline against the remembered hash`() = runBlocking<Unit> {
        assertFalse(ErpApi.verifySalespersonPin(base, token, "sp-1", "9999"))
        assertTrue(ErpApi.verifySalespersonPin(base, token, "sp-1", "1234"))

        val ana = bootstrap().overview.team.first { it.id == "sp-1" }
        // The bootstrap carries the PIN as a SHA-256 hex hash; once remembered locally, a PIN is
        // checked against it without the server, and an id with no remembered hash never verifies.
        assertEquals(sha256Hex("1234"), ana.pinHash)
        LocalPinStore.remember("salesperson", ana.id, ana.pinHash)
        assertTrue(LocalPinStore.verify("salesperson", ana.id, "1234"))
        assertFalse(LocalPinStore.verify("salesperson", ana.id, "4321"))
        assertFalse(LocalPinStore.verify("salesperson", "sp-sin-pin", "1234"))
    }

    @Test
    fun `a customer's points are raised from the customers screen`() = runComposeUiTest {
        show { b, reload -> CustomersScreen(b, base, "biz-1", reload) {} }
        waitForText("Carla Soto")
        // The seeded customer starts at 120, and adding 50 must show 170.
        onNodeWithText("120 Puntos").assertExists()
        onNodeWithText("Ajustar puntos").performClick()
        onNodeWithText("Cantidad").performTextInput("50")
        onNodeWithText("Sumar").performClick()
        waitForText("170 Puntos")
    }

    @Test
    fun `points add up, never go below zero, and the program is kept on the business`() = runBlocking<Unit> {
        // 120 + 50 − 20 = 150; taking 151 would reach −1, so it is rejected with ApiException and
        // the balance stays 150.
        ErpApi.adjustCustomerPoints(base, token, "biz-1", "cus-1", 50)
        ErpApi.adjustCustomerPoints(base, token, "biz-1", "cus-1", -20)
        assertEquals(150, bootstrap().overview.customers.single().loyaltyPoints)
        assertThrows(ApiException::class.java) {
            runBlocking { ErpApi.adjustCustomerPoints(base, token, "biz-1", "cus-1", -151) }
        }
        assertEquals(150, bootstrap().overview.customers.single().loyaltyPoints)

        // The business has no program until one is saved, after which the same values come back.
        assertNull(bootstrap().businesses.first { it.id == "biz-1" }.customerPointsProgram)
        val program = CustomerPointsProgram(enabled = true, pointsName = "Estrellas", pointsPerSale = 10)
        ErpApi.updateCustomerPointsProgram(base, token, "biz-1", program)
        assertEquals(program, bootstrap().businesses.first { it.id == "biz-1" }.customerPointsProgram)
    }

    @Test
    fun `a finance entry is made from the finance screen`() = runComposeUiTest {
        show { b, reload -> FinanceScreen(b, base, "biz-1", reload) {} }
        waitForText("Aún no hay movimientos.")
        onNodeWithText("Nuevo movimiento").performClick()
        onNodeWithText("Título").performTextInput("Arriendo diciembre")
        onNodeWithText("Categoría").performTextInput("Arriendo")
        onNodeWithText("Monto (CLP)").performTextInput("350000")
        onNodeWithText("Guardar").performClick()
        // The saved expense is listed as a negative amount and added to the expenses total.
        waitForText("-$350,000")
        waitForText("Gastos: $350,000", substring = true)
    }

    @Test
    fun `the overview counts expenses and income of the entries as they are edited and deleted`() = runBlocking<Unit> {
        // Amounts are in cents: the two expenses add to 30,000,000 + 5,000,000 = 35,000,000, while
        // the SALE entry stays out of expenses.
        val rent = ErpApi.createFinanceEntry(base, token, "biz-1", "Arriendo", 30_000_000, "EXPENSE", "Arriendo")
        val power = ErpApi.createFinanceEntry(base, token, "biz-1", "Servicios", 5_000_000, "EXPENSE", "Luz")
        ErpApi.createFinanceEntry(base, token, "biz-1", "Otros ingresos", 2_000_000, "SALE", "Venta de cajas")
        assertEquals(35_000_000, bootstrap().overview.kpis.totalExpensesCents)

        // After the update and the deletion only the 6,000,000 expense is left, so the margin is
        // 2,000,000 − 6,000,000 = −4,000,000.
        ErpApi.updateFinanceEntry(base, token, "biz-1", power.id, amountCents = 6_000_000, note = "Boleta de noviembre")
        ErpApi.deleteFinanceEntry(base, token, "biz-1", rent.id)
        val overview = bootstrap().overview
        assertEquals(6_000_000, overview.kpis.totalExpensesCents)
        assertEquals(2_000_000 - 6_000_000, overview.kpis.operatingMarginCents)
        // The last string passed on creation is read back as the title, so the remaining expense
        // is the one given "Luz", now with the note set by the update.
        assertEquals(listOf("Luz" to "Boleta de noviembre"), overview.financeEntries.filter { it.type == "EXPENSE" }.map { it.title to it.note })
        // Deleting an entry that is already gone is expected to fail with ApiException.
        assertThrows(ApiException::class.java) { runBlocking { ErpApi.deleteFinanceEntry(base, token, "biz-1", rent.id) } }
    }
}
