/*
 * Checks API-layer rules that do not need the UI. These are how a typed server address becomes a
 * base URL, how error bodies become messages with a status prefix, and the message for an
 * unreachable host. They also cover a token refresh on 401 and the three-step password reset. Each
 * instance starts its own test server. tearDown stops it and clears the session, since some tests
 * write login data into SessionManager.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stub.str
import stub.with

class ErpApiRulesTest {
    private val server = startTestServer()
    private val base get() = "localhost:${server.port}"

    @AfterEach
    fun tearDown() {
        server.stop()
        SessionManager.clearSession()
    }

    @Test
    fun `normalizeApiBaseUrl picks the scheme by host and appends the API path once`() {
        // A blank address and a remote IP given with scheme and port both fall back to
        // DEFAULT_ERP_API_BASE_URL plus /api/v1.
        assertEquals("$DEFAULT_ERP_API_BASE_URL/api/v1", normalizeApiBaseUrl("  "))
        assertEquals("$DEFAULT_ERP_API_BASE_URL/api/v1", normalizeApiBaseUrl("http://203.0.113.10:3000"))
        // Localhost and a private LAN address get http, a trailing slash is dropped and a partial
        // /api is completed to /api/v1 rather than doubled.
        assertEquals("http://localhost:8080/api/v1", normalizeApiBaseUrl("localhost:8080/"))
        assertEquals("http://192.168.1.20/api/v1", normalizeApiBaseUrl("192.168.1.20/api"))
        // A domain name gets https, and an /api/v1 already present is kept once.
        assertEquals("https://erp.mitienda.cl/api/v1", normalizeApiBaseUrl("erp.mitienda.cl/api/v1"))
    }

    @Test
    fun `extractErrorMessage reads the server message, its list form and the error field`() {
        // The recorded request and status feed the code prefix that extractErrorMessage puts in
        // front, so a 400 yields E400-REQ.
        ApiErrorContext.record("POST", "http://x/api/v1/a", null)
        ApiErrorContext.recordStatus(400)
        // A message given as a list is joined with ". " into one line.
        val joined = extractErrorMessage("""{"message":["nombre requerido","precio inválido"],"error":"Bad Request","statusCode":400}""")
        assertTrue(joined.startsWith("[E400-REQ] nombre requerido. precio inválido"), joined)
        // With the recorded status set to -1, the prefix still reads E409, which matches the
        // statusCode in the body; with no message field, the error field is used as the text.
        ApiErrorContext.recordStatus(-1)
        val fromError = extractErrorMessage("""{"error":"Conflicto","statusCode":409}""")
        assertTrue(fromError.startsWith("[E409-CONF] Conflicto"), fromError)
        // A body that is not JSON gives the generic unrecognised-response text instead of
        // throwing.
        assertTrue(extractErrorMessage("<html>").contains("Respuesta no reconocida del servidor"))
    }

    @Test
    fun `a server address where nothing listens gives the network message`() {
        // Nothing listens on port 1, so the connection fails and login throws ApiException with
        // the E-RED network prefix.
        val error = assertThrows<ApiException> { runBlocking { ErpApi.login("localhost:1", SEED_EMAIL, SEED_PASSWORD) } }
        assertTrue(error.message!!.startsWith("[E-RED] Error de red: no se pudo conectar con el servidor"), error.message)
    }

    @Test
    fun `an expired token is refreshed on the 401 and the call is retried`() = runBlocking {
        val login = ErpApi.login(base, SEED_EMAIL, SEED_PASSWORD)
        SessionManager.saveLoginData(SEED_EMAIL, login.accessToken, apiJson.encodeToString(AuthUser.serializer(), login.user), base)
        // Setting expiresAt to 0 on the server's token row makes the next call with that token
        // come back as 401.
        server.state.update("tokens", { it.str("token") == login.accessToken }) { it.with("expiresAt" to 0L) }

        // The call succeeds only if the client refreshes on the 401 and retries, returning the
        // seed's two businesses.
        val businesses = ErpApi.fetchBusinesses(base, login.accessToken)

        assertEquals(listOf("Comercio Demo", "Sucursal Norte"), businesses.map { it.name })
        // The refreshed token was written back into the session, so it differs from the login
        // token.
        assertNotEquals(login.accessToken, SessionManager.getLoginData()!!.accessToken)
    }

    @Test
    fun `the password reset changes the password in three steps`() = runBlocking {
        // The actions take the dialog's fields as MutableState and move the flow by writing
        // "code", "reset" or "login" into step.
        val step = mutableStateOf("login")
        val loading = mutableStateOf(true)
        val notice = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val code = mutableStateOf("")
        val newPassword = mutableStateOf("")
        val confirm = mutableStateOf("")
        requestPasswordResetAction(base, SEED_EMAIL, loading, notice, error, step, code)
        assertEquals("code", step.value)

        code.value = "000000"
        // A wrong code leaves step at "code".
        validateResetCodeAction(base, SEED_EMAIL, code, loading, error, notice, step, newPassword, confirm)
        assertEquals("code", step.value)
        // The real code is read from the server's resetCodes; single() also checks that only one
        // code was issued.
        code.value = (server.state.all("resetCodes").single()["code"] as JsonPrimitive).content
        validateResetCodeAction(base, SEED_EMAIL, code, loading, error, notice, step, newPassword, confirm)
        assertEquals("reset", step.value)

        newPassword.value = "nueva-clave-1"
        resetPasswordWithCodeAction(base, SEED_EMAIL, code, newPassword, {}, loading, step, confirm, notice, error)
        assertEquals("login", step.value)
        // After the reset the old password is refused and only the new one signs in.
        assertThrows<ApiException> { runBlocking { ErpApi.login(base, SEED_EMAIL, SEED_PASSWORD) } }
        assertEquals(SEED_EMAIL, ErpApi.login(base, SEED_EMAIL, "nueva-clave-1").user.email)
    }
}
