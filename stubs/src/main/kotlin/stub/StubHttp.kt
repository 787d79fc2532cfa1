// Stand-in for the ERP REST API that can't be had here: shared HTTP helpers (errors, bodies,
// bearer tokens, the business a call is about) and small JSON helpers.
package stub

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

const val BUSINESS_HEADER = "x-teldarix-erp-business-id"

/** Thrown by a handler; answered as {message, error, statusCode}. */
class HttpError(val status: HttpStatusCode, override val message: String) : RuntimeException(message)

fun errorBody(status: HttpStatusCode, message: String): JsonObject = buildJsonObject {
    put("message", message)
    put("error", status.description)
    put("statusCode", status.value)
}

suspend fun ApplicationCall.respondError(status: HttpStatusCode, message: String) =
    respond(status, errorBody(status, message))

suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respond(status, body)

/** The request body as a JSON object; an empty body is an empty object, anything else not an object is a 400. */
suspend fun ApplicationCall.receiveJson(): JsonObject {
    val text = receiveText()
    if (text.isBlank()) return JsonObject(emptyMap())
    return runCatching { kotlinx.serialization.json.Json.parseToJsonElement(text).jsonObject }
        .getOrElse { throw HttpError(HttpStatusCode.BadRequest, "El cuerpo de la solicitud no es un objeto JSON válido") }
}

/** The logged-in user behind a bearer token. */
class Caller(val user: JsonObject, val token: String) {
    val userId: String get() = user.str("id").orEmpty()
    val businessIds: List<String>
        get() = user["businessIds"]?.let { ids -> ids.jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull } }
            ?: listOfNotNull(user.str("businessId"))
}

fun ApplicationCall.bearerToken(): String? =
    request.headers[HttpHeaders.Authorization]?.trim()
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

/** How long an access token is accepted; after that only POST /auth/refresh takes it. */
const val TOKEN_TTL_MS = 12 * 60 * 60 * 1000L

/** The caller of a protected route; a missing, unknown or (unless [allowExpired]) expired token is a 401. */
fun ApplicationCall.requireCaller(state: StubState, allowExpired: Boolean = false): Caller {
    val token = bearerToken() ?: throw HttpError(HttpStatusCode.Unauthorized, "Falta el token de acceso")
    val record = state.find("tokens") { it.str("token") == token }
        ?.takeIf { allowExpired || (it.long("expiresAt") ?: Long.MAX_VALUE) > System.currentTimeMillis() }
        ?: throw HttpError(HttpStatusCode.Unauthorized, "Sesión inválida o expirada")
    val user = state.byId("users", record.str("userId"))
        ?: throw HttpError(HttpStatusCode.Unauthorized, "Sesión inválida o expirada")
    return Caller(user, token)
}

/** The business of [id], which the caller must belong to. */
fun requireBusiness(state: StubState, caller: Caller, id: String): JsonObject {
    val business = state.byId("businesses", id) ?: throw HttpError(HttpStatusCode.NotFound, "Negocio no encontrado")
    if (id !in caller.businessIds) throw HttpError(HttpStatusCode.Forbidden, "No tienes acceso a este negocio")
    return business
}

/** The business named by the business header, else the caller's own business. */
fun ApplicationCall.businessId(state: StubState, caller: Caller): String {
    val id = request.headers[BUSINESS_HEADER]?.trim()?.takeIf { it.isNotEmpty() }
        ?: caller.user.str("businessId")?.takeIf { it.isNotEmpty() }
        ?: throw HttpError(HttpStatusCode.BadRequest, "No se indicó el negocio")
    requireBusiness(state, caller, id)
    return id
}

// ── JSON helpers ─────────────────────────────────────────────────────────────

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.let { p ->
    p.longOrNull ?: p.doubleOrNull?.toLong() ?: p.contentOrNull?.trim()?.toDoubleOrNull()?.toLong()
}

fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.let { p ->
    p.doubleOrNull ?: p.contentOrNull?.trim()?.toDoubleOrNull()
}

fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.let { p ->
    p.booleanOrNull ?: p.contentOrNull?.toBooleanStrictOrNull()
}

/** A copy with [entries] set (a null value stores JSON null). */
fun JsonObject.with(vararg entries: Pair<String, Any?>): JsonObject =
    JsonObject(this + entries.map { (key, value) -> key to jsonOf(value) })

fun JsonObject.without(vararg keys: String): JsonObject = JsonObject(this - keys.toSet())

fun jsonOf(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

private val random = SecureRandom()

fun newToken(): String = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

fun newId(prefix: String): String = "$prefix-" + UUID.randomUUID().toString().replace("-", "").take(12)

fun sixDigitCode(): String = (random.nextInt(900_000) + 100_000).toString()

fun nowIso(): String = Instant.now().toString()
