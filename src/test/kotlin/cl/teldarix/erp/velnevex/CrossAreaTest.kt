/*
 * Drives the whole app and the walk-in sale screen against an in-process test server. The first
 * test checks that a sale picks up the salesperson saved in the navigation state, its payment
 * method and its folio. The second checks that a weighed item takes its quantity from a serial
 * scale fed by an external script. Before each test, seed clears the outbox, empties the biz-1
 * walk-in cart and inserts one counted and one weighed item. tearDown stops the server and clears
 * the session and the outbox, so no local state reaches the next test.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stub.double
import stub.long
import stub.str
import java.io.File
import java.nio.file.Files

/** Jobs that cross areas: the shell's salesperson, the seed's emission plan and the scale in "Nueva venta". */
@OptIn(ExperimentalTestApi::class)
class CrossAreaTest {
    /**
     * The server starts when the class is instantiated, and JUnit 5 makes a new instance for each
     * test method by default, so each test sees fresh server state.
     */
    private val server = startTestServer()
    private val url get() = "localhost:${server.port}"

    @BeforeEach
    fun seed() {
        // OutboxStore is global to the process, so entries left by another test are removed before
        // this one runs.
        OutboxStore.all().forEach { OutboxStore.remove(it.id) }
        saveWalkInCart("walkin_cart_biz-1", WalkInCartPayload())
        server.state.insert("inventory", Json.parseToJsonElement(
            """{"id":"inv-1","businessId":"biz-1","name":"Pan","stock":20,"unit":"unidad","priceCents":100000,"status":"ACTIVE"}""").jsonObject)
        // The weighed item starts at 5 kg of stock; the scale test expects 1.234 kg to be taken
        // from it.
        server.state.insert("inventory", Json.parseToJsonElement(
            """{"id":"inv-2","businessId":"biz-1","name":"Queso granel","stock":5,"unit":"kg","weightUnit":"kg","isWeighted":true,"priceCents":1000000,"status":"ACTIVE"}""").jsonObject)
    }

    @AfterEach
    fun tearDown() {
        // runCatching keeps a failing stop from skipping the session and outbox cleanup that
        // follows.
        runCatching { server.stop() }
        SessionManager.clearSession()
        OutboxStore.all().forEach { OutboxStore.remove(it.id) }
    }

    /**
     * Polls the semantics tree until any node's text contains the given text as a substring,
     * failing after ms milliseconds.
     */
    private fun ComposeUiTest.waitText(text: String, ms: Long = 10_000) =
        waitUntil(timeoutMillis = ms) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * single() throws unless biz-1 holds exactly one sale, so each assertion also checks that the
     * charge recorded one sale only.
     */
    private fun sale() = server.state.inBusiness("sales", "biz-1").single()

    @Test
    fun `a sale from the shell is attended by the chosen salesperson and the seed business emits its boleta`() = runComposeUiTest {
        // Storing the login in SessionManager before setContent makes App open already signed in
        // instead of on the login screen.
        val login = runBlocking { ErpApi.login(url, SEED_EMAIL, SEED_PASSWORD) }
        SessionManager.saveLoginData(SEED_EMAIL, login.accessToken, apiJson.encodeToString(AuthUser.serializer(), login.user), url)
        // Selects biz-1 and salesperson sp-1; the test later expects that salesperson's name in
        // the sale's attendedBy.
        SessionManager.saveNavigationState("biz-1", "sp-1", 0, false)
        setContent { App() }
        waitText("Cambiar vendedor")
        // Typing into the sidebar search narrows the menu so the "Nueva venta" entry can be
        // clicked.
        onNodeWithTag("sidebar-search").performTextInput("Nueva v")
        onNodeWithText("Nueva venta").performClick()
        waitText("Carrito")
        onNodeWithTag("walkin-tab-inventory").performClick()
        onNodeWithTag("walkin-item-inv-1").performClick()
        onNodeWithTag("walkin-pay-TARJETA").performClick()
        onNodeWithTag("walkin-charge").performClick()
        waitText("Boleta emitida")

        assertEquals("Ana", sale().str("attendedBy"))
        assertEquals("TARJETA", sale().str("paymentMethod"))
        // The folio is 1 because this is the first boleta the seed business emits in a fresh
        // server.
        assertEquals(1L, sale().long("folio"))
    }

    @Test
    fun `a loose-weight item takes the scale's weight`() = runComposeUiTest {
        val dir = Files.createTempDirectory("scale").toFile()
        val link = File(dir, "scale0").path
        // Needs python3 on the PATH and the script path relative to the working directory; the
        // script gets the link path and a 1234-gram reading.
        val feeder = ProcessBuilder("python3", "stubs/devices/scale-feeder.py", link, "--grams", "1234").start()
        try {
            runBlocking {
                // The scale cannot be opened until the feeder has created the link, so this waits
                // up to 5 s for it.
                withTimeout(5_000) { while (!File(link).exists()) delay(100) }
                assertTrue(BluetoothPrinterManager.openScaleConnection(link))
                // Polls for up to 15 s until the reading equals the 1234 passed to the feeder.
                withTimeout(15_000) { while (BluetoothPrinterManager.readScaleWeight() != 1234) delay(100) }
            }
            // The bootstrap is built from a fresh login so WalkInSaleScreen can be rendered on its
            // own, without the shell.
            val b = runBlocking { ErpApi.login(url, SEED_EMAIL, SEED_PASSWORD).let { ErpApi.loadBootstrap(url, it.accessToken, it, "biz-1") } }
            setContent { WalkInSaleScreen(b, url, "biz-1", "Comercio Demo", "Ana", onSaleComplete = {}) }
            onNodeWithTag("walkin-tab-inventory").performClick()
            onNodeWithTag("walkin-item-inv-2").performClick()
            // The 1234-gram reading is shown as "1.234 kg" on the cart line.
            waitText("1.234 kg")
            onNodeWithTag("walkin-charge").performClick()
            onNode(hasSetTextAction() and hasText("Monto recibido")).performTextInput("20000")
            onNodeWithText("Confirmar").performClick()
            waitText("Venta registrada")
            // The stock falls from 5.0 to 3.766; the 1e-9 tolerance absorbs floating-point error
            // in the subtraction.
            assertEquals(5.0 - 1.234, server.state.byId("inventory", "inv-2")!!.double("stock")!!, 1e-9)
        } finally {
            // Runs even when an assertion fails, so the scale connection, the feeder process and
            // the temporary directory never outlive the test.
            BluetoothPrinterManager.disconnectScale()
            feeder.destroy()
            dir.deleteRecursively()
        }
    }
}
