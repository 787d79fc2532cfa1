/*
 * Drives the whole App composable against a local test server to check the login flow: a wrong
 * password shows an error, the seeded credentials open the main screen, a session stored
 * beforehand skips the login screen, and logging out returns to it. The server and the session
 * held by SessionManager are shared by the UI and the test, so each test starts the server in its
 * own instance and the session is cleared afterwards to keep one test's login from deciding what
 * the next one sees.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class LoginTest {
    /**
     * JUnit Jupiter builds a new instance per test method by default, so each test gets its own
     * freshly started server.
     */
    private val server = startTestServer()

    @AfterEach
    fun tearDown() {
        server.stop()
        // SessionManager is reached without an instance, so its saved session outlives this test
        // object unless it is cleared here.
        SessionManager.clearSession()
    }

    @Test
    fun `the seed user logs in on the login screen and sees the sidebar`() = runComposeUiTest {
        // Cleared again before the UI starts, so App opens on the login screen even if something
        // earlier in the same JVM left a session saved.
        SessionManager.clearSession()
        setContent { App() }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Ingresar")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("login-server").performTextInput("localhost:${server.port}")
        onNodeWithTag("login-email").performTextInput(SEED_EMAIL)
        // A wrong password is tried first, so the same filled-in form can be reused for the
        // successful attempt.
        onNodeWithTag("login-password").performTextInput("clave-equivocada")
        onNodeWithTag("login-submit").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Credenciales inválidas", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // The field is emptied first because performTextInput appends to the text already there.
        onNodeWithTag("login-password").performTextClearance()
        onNodeWithTag("login-password").performTextInput(SEED_PASSWORD)
        onNodeWithTag("login-submit").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Cerrar sesión")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Elige un negocio").assertExists()
        assertTrue(SessionManager.isLoggedIn())
    }

    @Test
    fun `a saved session skips the login, and logging out returns to it`() = runComposeUiTest {
        // Logs in through the API, without the UI, and saves the token, the serialized user and
        // the server address as a stored session, which App is expected to pick up at start
        // instead of showing the login form.
        val login = runBlocking { ErpApi.login("localhost:${server.port}", SEED_EMAIL, SEED_PASSWORD) }
        SessionManager.saveLoginData(
            SEED_EMAIL, login.accessToken, apiJson.encodeToString(AuthUser.serializer(), login.user), "localhost:${server.port}",
        )
        setContent { App() }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Cerrar sesión")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Comercio Demo").assertExists()

        onNodeWithText("Cerrar sesión").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Ingresar")).fetchSemanticsNodes().isNotEmpty() }
        // Checks that logging out also drops the stored session, not only the visible screen.
        assertFalse(SessionManager.isLoggedIn())
    }
}
