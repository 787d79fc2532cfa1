// Stand-in for the ERP REST API that can't be had here: login, token refresh and password reset.
// Passwords are kept as SHA-256 hex; reset codes are printed on the console.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Duration
import java.time.Instant

private val RESET_CODE_LIFETIME: Duration = Duration.ofMinutes(15)

fun Route.authRoutes(state: StubState) = route("/auth") {
    post("/login") {
        val body = call.receiveJson()
        val email = body.str("email").orEmpty().trim()
        val password = body.str("password").orEmpty()
        val user = findUserByEmail(state, email)
        if (user == null || user.str("passwordHash") != sha256Hex(password)) {
            throw HttpError(HttpStatusCode.Unauthorized, "Credenciales inválidas")
        }
        call.respondJson(loginResponse(state, user, issueToken(state, user)))
    }

    // Used by the app to renew a session it still holds: a full LoginResponse with a new token.
    get("/refresh") {
        val caller = call.requireCaller(state)
        call.respondJson(loginResponse(state, caller.user, issueToken(state, caller.user)))
    }

    // Used by the app's interceptor after a 401: only accessToken is read.
    post("/refresh") {
        val caller = call.requireCaller(state, allowExpired = true)
        call.respondJson(buildJsonObject { put("accessToken", issueToken(state, caller.user)) })
    }

    post("/forgot-password") {
        val email = call.receiveJson().str("email").orEmpty().trim()
        val user = findUserByEmail(state, email)
        if (user != null) {
            val code = sixDigitCode()
            state.write {
                removeWhere("resetCodes") { it.str("email").equals(user.str("email"), ignoreCase = true) }
                insert("resetCodes", buildJsonObject {
                    put("id", newId("rst"))
                    put("email", user.str("email"))
                    put("code", code)
                    put("createdAt", nowIso())
                })
            }
            println("[stub] Código para restablecer la contraseña de ${user.str("email")}: $code")
        } else {
            println("[stub] Solicitud de restablecimiento para un correo sin cuenta: $email")
        }
        call.respondJson(buildJsonObject { put("ok", true) })
    }

    post("/validate-reset-code") {
        val body = call.receiveJson()
        requireResetCode(state, body)
        call.respondJson(buildJsonObject { put("ok", true) })
    }

    post("/reset-password") {
        val body = call.receiveJson()
        val resetCode = requireResetCode(state, body)
        val newPassword = body.str("newPassword").orEmpty()
        if (newPassword.isEmpty()) throw HttpError(HttpStatusCode.BadRequest, "La nueva contraseña no puede estar vacía")
        state.write {
            update("users", { it.str("email").equals(resetCode.str("email"), ignoreCase = true) }) {
                it.with("passwordHash" to sha256Hex(newPassword))
            }
            removeWhere("resetCodes") { it.str("id") == resetCode.str("id") }
        }
        call.respondJson(buildJsonObject { put("ok", true) })
    }
}

private fun findUserByEmail(state: StubState, email: String): JsonObject? =
    if (email.isEmpty()) null else state.find("users") { it.str("email").equals(email, ignoreCase = true) }

/** The stored reset code matching {email, code} that is still fresh, else a 400. */
private fun requireResetCode(state: StubState, body: JsonObject): JsonObject {
    val email = body.str("email").orEmpty().trim()
    val code = body.str("code").orEmpty().trim()
    val stored = state.find("resetCodes") { it.str("email").equals(email, ignoreCase = true) && it.str("code") == code }
    val fresh = stored?.str("createdAt")?.let { Instant.parse(it).plus(RESET_CODE_LIFETIME).isAfter(Instant.now()) } == true
    if (stored == null || !fresh) throw HttpError(HttpStatusCode.BadRequest, "El código no es válido o expiró")
    return stored
}

fun issueToken(state: StubState, user: JsonObject): String {
    val token = newToken()
    state.insert("tokens", buildJsonObject {
        put("token", token)
        put("userId", user.str("id"))
        put("createdAt", nowIso())
        put("expiresAt", System.currentTimeMillis() + TOKEN_TTL_MS)
    })
    return token
}

/** LoginResponse{accessToken, user:AuthUser}; business name and tab config come from the user's business. */
fun loginResponse(state: StubState, user: JsonObject, token: String): JsonObject {
    val business = state.byId("businesses", user.str("businessId"))
    return buildJsonObject {
        put("accessToken", token)
        put("user", buildJsonObject {
            put("id", user.str("id"))
            put("email", user.str("email"))
            put("name", user.str("name"))
            put("role", user.str("role") ?: "user")
            put("businessId", user.str("businessId"))
            put("businessName", business?.str("name"))
            put("jobTitle", user.str("jobTitle"))
            put("salespersonId", user.str("salespersonId"))
            business?.get("tabConfig")?.let { put("tabConfig", it) }
        })
    }
}
