/*
 * Drives the whole App() composable after sign-in against a local server that each test instance
 * starts for itself. signIn gets a real token through ErpApi.login and stores it with
 * SessionManager. Each test then sets the saved navigation state so App() opens at the step under
 * test: business choice, business or salesperson PIN, site and POS configuration, or the offline
 * start. tearDown resets the process-wide session and connectivity state so neither carries into
 * the next test. The last three tests mount single composables (the calculator and the theme
 * screen) directly.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import cl.teldarix.erp.core.model.PosConfigurationType
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.ProvideAppUiTheme
import cl.teldarix.erp.core.ui.theme.UiThemeState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stub.str
import stub.with

/** The shell after login, driven through App() against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
class ShellTest {
    /**
     * Started when the test instance is created, on a free port with seed data; url reads the port
     * it actually bound.
     */
    private val server = startTestServer()
    private val url get() = "localhost:${server.port}"

    @BeforeEach
    fun signIn() {
        // runBlocking is needed because login suspends and JUnit setup does not. The token and
        // user saved here let App() start past the login screen.
        val login = runBlocking { ErpApi.login(url, SEED_EMAIL, SEED_PASSWORD) }
        SessionManager.saveLoginData(SEED_EMAIL, login.accessToken, apiJson.encodeToString(AuthUser.serializer(), login.user), url)
    }

    @AfterEach
    fun tearDown() {
        // runCatching is used because the offline test has already stopped the server. markOnline
        // undoes the offline connectivity that test leaves behind in shared state.
        runCatching { server.stop() }
        SessionManager.clearSession()
        ConnectivityMonitor.markOnline()
    }

    /**
     * Matches by substring, so the text may be only part of a longer label.
     */
    private fun ComposeUiTest.waitText(text: String, ms: Long = 10_000) =
        waitUntil(timeoutMillis = ms) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Taps keypad buttons found by their single-digit labels: pad("1234") clicks 1, 2, 3, then 4.
     */
    private fun ComposeUiTest.pad(digits: String) = digits.forEach { onNodeWithText(it.toString()).performClick() }

    @Test
    fun `a PIN set under security is asked for when choosing the business, and a wrong one is refused`() = runComposeUiTest {
        // Opens already inside biz-1. The security screen is reached by typing "Segur" into the
        // sidebar search.
        SessionManager.saveNavigationState("biz-1", null, 2, true)
        setContent { App() }
        waitText("Gerencia")
        onNodeWithTag("sidebar-search").performTextInput("Segur")
        onNodeWithText("Seguridad").performClick()
        onNodeWithTag("new-pin").performTextInput("2468")
        onNodeWithTag("confirm-pin").performTextInput("2468")
        onNodeWithText("Guardar PIN").performClick()
        waitText("PIN del negocio guardado")

        onNodeWithText("Cambiar negocio").performClick()
        waitText("Con PIN")
        onNodeWithTag("business-biz-1").performClick()
        waitText("Acceso a Comercio Demo")
        // The PIN dialog has a single text field. 1111 is refused and the dialog stays open; 2468
        // then leads on to the salesperson choice.
        onNode(hasSetTextAction()).performTextInput("1111")
        onNodeWithText("VERIFICAR").performClick()
        waitText("PIN incorrecto")
        onNode(hasSetTextAction()).performTextInput("2468")
        onNodeWithText("VERIFICAR").performClick()
        waitText("¿Quién atiende?")
        // The chosen business is polled in the saved navigation state rather than read once.
        waitUntil(timeoutMillis = 5_000) { SessionManager.getNavigationState()?.businessId == "biz-1" }
    }

    @Test
    fun `a business the server refuses leaves the choice open with the server's message`() = runComposeUiTest {
        SessionManager.saveNavigationState(null, null, 0, false)
        setContent { App() }
        waitText("Elige un negocio")
        // After the list is on screen, the user is cut back to biz-1 only. The screen still offers
        // biz-2 but the server refuses it, and the tile must stay so another choice can be made.
        server.state.update("users", { it.str("email") == SEED_EMAIL }) { it.with("businessIds" to JsonArray(listOf(JsonPrimitive("biz-1")))) }
        onNodeWithTag("business-biz-2").performClick()
        waitText("No tienes acceso a este negocio")
        onNodeWithTag("business-biz-2").assertExists()
    }

    @Test
    fun `the salesperson enters with their PIN and the choice is kept for the next start`() = runComposeUiTest {
        SessionManager.saveNavigationState("biz-1", null, 0, false)
        setContent { App() }
        waitText("¿Quién atiende?")
        // In the seed, sp-2's PIN is 4321, so 1234 is refused first.
        onNodeWithTag("salesperson-sp-2").performClick()
        waitText("Verificacion de identidad")
        pad("1234")
        onNodeWithText("VERIFICAR").performClick()
        waitText("PIN incorrecto")
        pad("4321")
        onNodeWithText("VERIFICAR").performClick()
        waitText("Cambiar vendedor")
        onNodeWithText("Bruno").assertExists()
        waitUntil(timeoutMillis = 5_000) { SessionManager.getNavigationState()?.salespersonId == "sp-2" }
    }

    @Test
    fun `gerencia picks the site and the POS configuration, then the sidebar search clears with Esc`() = runComposeUiTest {
        SessionManager.saveNavigationState("biz-1", null, 0, true)
        setContent { App() }
        waitText("Elige el local")
        onNodeWithText("Local Centro").performClick()
        waitText("Configuración del punto de venta")
        onNodeWithText("Minimarket").performClick()
        onNodeWithTag("pos-config-continue").performClick()
        waitText("Gerencia")
        // Both choices are stored per business id.
        assertEquals(PosConfigurationType.MINIMARKET, savedPosConfiguration("biz-1"))
        assertEquals("site-1", savedSiteId("biz-1"))

        onNodeWithTag("sidebar-search").performTextInput("sist")
        waitText("Sistema")
        // "sist" matches Sistema but not Seguridad, so Seguridad is filtered out of the sidebar.
        assertTrue(onAllNodes(hasText("Seguridad")).fetchSemanticsNodes().isEmpty())
        onNodeWithTag("sidebar-search").performKeyInput { pressKey(Key.Escape) }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("sist")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `without the server the app starts from the offline cache and shows the banner`() = runComposeUiTest {
        val login = runBlocking { ErpApi.login(url, SEED_EMAIL, SEED_PASSWORD) }
        // The bootstrap is cached while the server is still up. Stopping the server afterwards
        // forces App() to start from that cache, so the banner gets a longer wait.
        OfflineBootstrapCache.save(runBlocking { ErpApi.loadBootstrap(url, login.accessToken, login, "biz-1") })
        SessionManager.saveNavigationState("biz-1", "sp-1", 0, false)
        server.stop()
        setContent { App() }
        waitText("modo OFFLINE", 20_000)
        onNodeWithText("Ana").assertExists()
    }

    @Test
    fun `the calculator adds`() = runComposeUiTest {
        setContent { FloatingCalculator(onDismiss = {}) }
        // Computes 7 + 8 = 15, with each key found by its label.
        listOf("7", "+", "8", "=").forEach { onNodeWithText(it).performClick() }
        waitText("15")
    }

    @Test
    fun `the calculator refuses a division by zero`() = runComposeUiTest {
        setContent { FloatingCalculator(onDismiss = {}) }
        listOf("8", "/", "0", "=").forEach { onNodeWithText(it).performClick() }
        // 8 / 0 shows the "Invalida" message instead of a number.
        waitText("Invalida")
    }

    @Test
    fun `the theme chosen in Sistema is saved`() = runComposeUiTest {
        setContent { ProvideAppUiTheme { UiThemeScreen(url, onBack = {}) } }
        onNodeWithText("Dark").performClick()
        // Preferences are stored as one string that starts with the theme, as in DARK|…; the save
        // is polled.
        waitUntil(timeoutMillis = 5_000) { SessionManager.getUiPreferences().startsWith("DARK|") }
        // UiThemeState is process-wide, so the default theme is reset and persisted to keep later
        // tests from starting dark.
        UiThemeState.themeId = AppThemeId.DEFAULT
        UiThemeState.persist()
    }
}
