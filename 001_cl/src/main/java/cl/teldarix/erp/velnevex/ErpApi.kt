/*
 * Client-side access to an ERP HTTP API. A single Ktor CIO client with JSON content negotiation
 * sends every request. Its HttpSend interceptor puts the newest known bearer token on each call,
 * records the method, URL, auth and status in ApiErrorContext, retries once after a silent token
 * refresh on 401, and turns transport failures into ApiException. Request helpers normalize the
 * base URL with normalizeApiBaseUrl, build JSON bodies, and on a non-2xx status pass the body to
 * extractErrorMessage. That function reads the context the interceptor recorded and builds a coded
 * diagnostic that is also appended to a log file. Writes that can run offline hand a
 * pre-serialized body, a fallback value and the sending block to offlineFallbackOrEnqueue. Several
 * reads go through cachedRead or ReadCache so a stored body can be used when a failure counts as
 * offline.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.content.TextContent
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.math.floor
import kotlin.text.trim
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Posts a finance entry body that the caller has already built and decodes the reply as
 * FinanceEntrySummary. apiBaseUrl is appended to exactly as given, so callers must pass a base
 * that already ends in the API prefix, such as the output of normalizeApiBaseUrl. Unlike
 * ErpApi.createFinanceEntry, this function queues nothing, has no fallback and sends no business
 * header. Failures surface as ApiException.
 */
suspend fun createFinanceEntry(
    apiBaseUrl: String,
    accessToken: String,
    body: JsonObject
): FinanceEntrySummary {
    val response = httpClient.post("$apiBaseUrl/platform/erp/finance/entries") {
        bearerAuth(accessToken)
        contentType(ContentType.Application.Json)
        setBody(body)
    }
    // A 2xx status decodes the typed summary through ContentNegotiation with apiJson. Any other
    // status reads the body as text so extractErrorMessage can pull the server's message and
    // combine it with the status recorded by the interceptor.
    if (response.status.value in 200..299) return response.body<FinanceEntrySummary>()
    throw ApiException(extractErrorMessage(response.body<String>()))
}

const val DEFAULT_ERP_API_BASE_URL = "https://erp.example"
/**
 * Shared JSON settings. Unknown keys are ignored, so fields the server adds do not break decoding.
 * Properties whose value is null are left out when encoding (explicitNulls = false), and
 * properties still at their default value are written (encodeDefaults = true). ErpJson and most
 * decoders in this file reuse this instance, so a change here affects every request and reply
 * body.
 */
internal val apiJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

/**
 * The one client for the whole module. Every request in this file, including the silent refresh,
 * goes through the HttpSend interceptor registered below. A change to engines or plugins here
 * therefore changes the behaviour of all calls.
 */
val httpClient = HttpClient(CIO) {
  // Configuración TLS del motor CIO.
  engine {
    configureCioTls(this)
  }
  install(ContentNegotiation) {
    json(apiJson)
  }
  // HttpSend has to be installed here, because httpClient.plugin(HttpSend) below looks it up and
  // throws when the plugin is missing.
  install(HttpSend)
}
/**
 * The interceptor runs around every send of httpClient, in this order: swap in the newest token,
 * record the call context, execute, then retry once on 401. Any failure other than cancellation is
 * recorded as status -1 and rethrown as ApiException. intercept returns Unit. The registration
 * itself happens as a side effect when the file's top-level properties initialize.
 */
private val apiInterceptorRegistration = httpClient.plugin(HttpSend).intercept { request ->
  val method = request.method.value
  val url = request.url.toString()
  // Token autorizado mas reciente (el renovado en vuelo, si lo hubo). Se aplica SIEMPRE, y ANTES de
  // ejecutar, para que un token ya renovado por otra llamada concurrente se use en cada reintento y
  // asi ninguna ronda quede atrapada en un 401 con el token viejo.
  val bearer = bearerTokenOf(request.headers[HttpHeaders.Authorization])
  // RefreshedToken.resolve receives the token the caller set, or null when no bearer header was
  // set. A non-null result overwrites the header. A null result leaves the request exactly as the
  // caller built it.
  val effective = RefreshedToken.resolve(bearer)
  if (effective != null) request.headers[HttpHeaders.Authorization] = "Bearer $effective"
  // Registra method+url y auth ANTES de ejecutar, para diagnosticar cualquier falla
  // (red, 4xx, 5xx) con el contexto de la llamada.
  ApiErrorContext.record(method, url, request.headers[HttpHeaders.Authorization])
  try {
    val call = execute(request)
    // The status is recorded before the 401 check, so extractErrorMessage sees the real HTTP
    // status even when no retry happens or the retry is skipped.
    ApiErrorContext.recordStatus(call.response.status.value)
    // 401: la sesion de usuario (access token) expiro. No cerramos sesion: intentamos renovarla en
    // silencio con POST /auth/refresh y reintentamos la llamada original una sola vez. Si el refresh
    // no procede (sin token previo, rechazado por la API o error de red) se devuelve el 401 original,
    // sin loop y sin efectos colaterales. Las rutas de auth se excluyen para no renovarse a si mismas.
    if (call.response.status == HttpStatusCode.Unauthorized && !isAuthPath(request.url.build().encodedPath)) {
      // Without a bearer token on the request there is nothing to refresh, so the original 401
      // call goes back to the caller unchanged.
      val stale = bearerTokenOf(request.headers[HttpHeaders.Authorization]) ?: return@intercept call
      // Consume el cuerpo del 401 antes de reintentar.
      runCatching { call.response.bodyAsText() }
      // The request URL only supplies the scheme, host, port and /api/vN prefix of the refresh
      // endpoint. A null result, meaning the refresh was rejected, unreadable or failed on the
      // network, hands back the first 401 call.
      val fresh = refreshSessionTokenSilently(stale, request.url.build()) ?: return@intercept call
      // Re-ejecutamos el MISMO HttpRequestBuilder (URL, cuerpo y headers se reutilizan tal cual)
      // solo cambiando el header Authorization.
      request.headers[HttpHeaders.Authorization] = "Bearer $fresh"
      // El intento anterior ya escribio el auth viejo en ApiErrorContext; actualizalo para que un error
      // del reintento no muestre un token que ya no corresponde.
      ApiErrorContext.record(method, url, "Bearer ******")
      // This is the second and last attempt. Its result is returned whatever its status, so a
      // second 401 reaches the caller as is and no further refresh is tried for this request.
      val retried = execute(request)
      ApiErrorContext.recordStatus(retried.response.status.value)
      retried
    } else {
      call
    }
  } catch (cancelled: CancellationException) {
    // Cancellation is rethrown untouched so coroutine cancellation keeps propagating. Without this
    // catch, the Throwable branch below would turn a cancelled call into a network ApiException.
    throw cancelled
  } catch (failure: Throwable) {
    // -1 marks "no HTTP status". extractErrorMessage treats it as unknown and then uses the
    // statusCode from the body, if there is one.
    ApiErrorContext.recordStatus(-1)
    // Reemplaza el mensaje del motor por una descripcion diagnosticable de la falla de red, con su causa.
    throw ApiException(friendlyNetworkMessage(failure), failure)
  }
}

// Serializa las presentaciones de paquete como arreglo JSON.
internal fun packagePresentationsJson(packages: List<PackagePresentation>): JsonArray = buildJsonArray {
  // Each package becomes one object with label, quantity, barcode and priceCents, in list order.
  // An empty list yields [].
  packages.forEach { pack ->
    add(buildJsonObject {
      put("label", pack.label)
      put("quantity", pack.quantity)
      put("barcode", pack.barcode)
      put("priceCents", pack.priceCents)
    })
  }
}

// Stock EN PACKS derivado del stock base: solo cuentan los packs completos (floor).
fun packDerivedStock(baseStock: Double, unitsPerPack: Double): Double =
  if (unitsPerPack > 0) floor(baseStock / unitsPerPack) else 0.0

/**
 * Whole numbers print without a decimal part, so 3.0 gives "3" and 12.0 gives "12". Fractions keep
 * Double's own text, so 2.5 gives "2.5".
 */
fun packStockLabel(value: Double): String =
  if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * Best effort. Any failure to resolve the data directory or to write the file is swallowed by
 * runCatching, and nothing is written while SessionManager.appDataDir() is blank. Each entry is
 * one line that starts with the epoch milliseconds at write time.
 */
private fun appendApiErrorLog(text: String) {
  runCatching {
    val dir = SessionManager.appDataDir()
    if (dir.isNotBlank()) {
      File(dir, "teldarix-errors.log").appendText("${System.currentTimeMillis()} $text\n")
    }
  }
}

/**
 * Removes a leading "Bearer " (case-sensitive) and trims the rest. A missing header or a blank
 * token gives null, so "Bearer   " yields null and "Bearer abc " yields "abc".
 */
private fun bearerTokenOf(header: String?): String? =
  header?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotBlank() }

/**
 * Suffix match on the encoded path, so any prefix works: both /api/v1/auth/refresh and
 * /auth/refresh count. These paths never enter the 401 retry, which keeps login failures from
 * triggering a refresh and stops the refresh call from refreshing itself.
 */
private fun isAuthPath(path: String): Boolean =
  path.endsWith("/auth/login") || path.endsWith("/auth/refresh") || path.endsWith("/auth/register")

// Convierte cualquier falla del stack de red en un mensaje claro (sin el jerga interna de Ktor).
private fun friendlyNetworkMessage(t: Throwable): String {
  // Builds one text from the exception's class name, its message and every cause's message, and
  // matches it case-insensitively against the patterns below.
  val type = t::class.simpleName.orEmpty()
  val text = (t.message ?: "").trim()
  val causes = generateSequence(t.cause) { it.cause }.joinToString(" ") { it.message.orEmpty() }
  val hay = "$type $text $causes"
  fun has(re: String) = Regex(re, RegexOption.IGNORE_CASE).containsMatchIn(hay)
  // Checks run top to bottom and the first hit wins. A ConnectTimeoutException contains both
  // Timeout and Connect and is reported as a timeout. An UnresolvedAddressException lands on the
  // name-resolution reason before any connect pattern is tried. Anything unmatched gets the
  // generic connection-failure text.
  val reason = when {
    has("Timeout|timed out|timeout") -> "tiempo de espera agotado (el servidor no respondió)"
    has("UnknownHost|UnresolvedAddress|unable to resolve|EAI_AGAIN|nodename") -> "no se pudo resolver el servidor (¿sin internet o DNS?)"
    has("SSL|PKIX|Certificate|handshake") -> "error de seguridad de la conexión (SSL)"
    has("refused|unreachable|No route|ENETUNREACH|EHOSTUNREACH|ECONNREFUSED|Connect exception|Connect\\b") -> "no se pudo conectar con el servidor"
    has("Socket|ClosedChannel|Connection reset|EOF|closed") -> "la conexión se cortó durante la transferencia"
    else -> "fallo de conexión"
  }
  // The detail in parentheses prefers the exception's own message, then its class name, then a
  // fixed "sin detalle". For example, a SocketTimeoutException without a message yields the
  // timeout reason followed by "(SocketTimeoutException)".
  val detail = text.ifBlank { type.ifBlank { "sin detalle" } }
  return "[E-RED] Error de red: $reason ($detail)"
}

// Refresca el access token en silencio cuando la API responde 401. Llama POST /auth/refresh con el
// token anterior (las rutas de auth no pasan por el reintento del interceptor). Solo persiste el token
// nuevo si el guardado en SessionManager sigue siendo el anterior (evita sobreescribir una sesion ya
// cerrada o cambiada). Devuelve el token nuevo o null si no se pudo renovar.
private suspend fun refreshSessionTokenSilently(oldToken: String, anyUrl: Url): String? = runCatching {
  // Conserva esquema/host/puerto de la URL original y su prefijo /api/vN; el path pasa a /auth/refresh.
  val prefix = Regex("/api/v\\d+").find(anyUrl.encodedPath)?.value ?: "/api/v1"
  val port = if (anyUrl.port == anyUrl.protocol.defaultPort) "" else ":${anyUrl.port}"
  val url = "${anyUrl.protocol.name}://${anyUrl.host}$port$prefix/auth/refresh"
  // The refresh is built as a bare HttpStatement on the shared client, so it still passes through
  // the interceptor, where isAuthPath keeps a 401 from starting another refresh. The old token
  // goes in the Authorization header. A JSON content type is set, but no body.
  val resp = HttpStatement(
    HttpRequestBuilder().apply {
      method = HttpMethod.Post
      url(url)
      header(HttpHeaders.Authorization, "Bearer $oldToken")
      contentType(ContentType.Application.Json)
    },
    httpClient,
  ).execute()
  // A non-2xx refresh, a body that is not a JSON object, or a missing or null accessToken all make
  // this function return null, and the interceptor then keeps the original 401. These returns
  // leave the whole function, because runCatching is inline.
  if (resp.status.value !in 200..299) return null
  val accessToken = (apiJson.parseToJsonElement(resp.body<String>()) as? JsonObject)
    ?.get("accessToken")?.jsonPrimitive?.contentOrNull ?: return null
  // The stored login is updated only while it still holds the token that was refreshed, so a
  // logout or account switch that happened meanwhile is not overwritten. Storage errors are
  // ignored and do not cancel the renewal.
  runCatching {
    SessionManager.getLoginData()?.let {
      if (it.accessToken == oldToken) SessionManager.saveLoginData(it.email, accessToken, it.userData, it.apiBaseUrl)
    }
  }
  // Publica la renovacion para que las llamadas posteriores con el token viejo usen el nuevo.
  RefreshedToken.source = oldToken
  RefreshedToken.current = accessToken
  accessToken
}.getOrNull()

/**
 * Renews a rejected session through GET /auth/refresh: the new login replaces the bootstrap's and
 * is saved while the stored token is still the old one. A failed renewal changes nothing.
 */
suspend fun refreshSessionToken(
  apiBaseUrl: MutableState<String>,
  bootstrap: MutableState<ErpBootstrap?>,
  accessToken: String,
) {
  // A missing bootstrap, login or user gives an empty email. The value is only passed on to
  // refreshLogin.
  val email = bootstrap.value?.login?.user?.email.orEmpty()
  // Any failure, whether network, HTTP status or decoding, is swallowed by runCatching, which
  // leaves both MutableStates and the stored login untouched.
  runCatching { ErpApi.refreshLogin(apiBaseUrl.value, accessToken, email) }.onSuccess { fresh ->
    bootstrap.value = bootstrap.value?.copy(login = fresh)
    SessionManager.getLoginData()?.let {
      if (it.accessToken == accessToken) SessionManager.saveLoginData(it.email, fresh.accessToken, it.userData, it.apiBaseUrl)
    }
  }
}

fun enabledPaymentKeys(salesConfig: SalesConfig?): List<String> {
  // Sin configuración de ventas conocida (p. ej. caché vacío / login recién hecho): defaults
  // seguros en vez de pantalla vacía.
  val declared = salesConfig?.paymentMethods.orEmpty()
  // When no methods are declared, the three basic keys are offered. Declared entries use lowercase
  // API names, which the table below maps to the uppercase keys that paymentKeyLabel understands.
  if (declared.isEmpty()) return listOf("EFECTIVO", "TRANSFERENCIA", "TARJETA")
  // The output order follows this table, not the configuration: declared ["qr","cash"] gives
  // [EFECTIVO, QR]. Declared names missing from the table, such as "internal", are dropped here;
  // isConsumoInternoEnabled handles "internal".
  val all = listOf(
    "cash" to "EFECTIVO",
    "card" to "TARJETA",
    "transfer" to "TRANSFERENCIA",
    "amipass" to "AMIPASS",
    "edenred" to "EDENRED",
    "pluxee" to "PLUXEE",
    "qr" to "QR",
  )
  // If every declared name was unknown, for example only ["internal"], the filter ends up empty
  // and cash alone is offered.
  return all.filter { declared.contains(it.first) }.map { it.second }.ifEmpty { listOf("EFECTIVO") }
}

// Consumo interno (gasto propio): solo si el método está configurado. Sin configuración conocida
// (vacía) se muestra (no ocultar opciones legítimas por un caché aún vacío).
fun isConsumoInternoEnabled(salesConfig: SalesConfig?): Boolean {
  val declared = salesConfig?.paymentMethods.orEmpty()
  // Examples: null config or [] gives true, ["cash","internal"] gives true, and ["cash"] gives
  // false.
  return declared.isEmpty() || declared.contains("internal")
}

/**
 * Gate de EMISIÓN DE BOLETA según `salesConfig.boletaPaymentMethods`.
 *
 * Reglas:
 *  - Lista VACÍA => emitir boleta.
 *  - Medio de pago vacío => emitir boleta.
 *  - Lista con valores => emitir SOLO si `paymentMethod` mapea a uno de ellos.
 */
fun boletaEmitePorPago(salesConfig: SalesConfig?, paymentMethod: String): Boolean {
  val config = salesConfig?.boletaPaymentMethods.orEmpty()
  if (config.isEmpty()) return true // vacía => emitir boleta
  // The method text is flattened: trimmed, uppercased, every run of characters outside A-Z and 0-9
  // collapsed to one underscore, and leading or trailing underscores removed. Accented letters
  // fall outside that range, so "Tarjeta de Crédito" becomes TARJETA_DE_CR_DITO. That is why
  // D_BITO and CR_DITO are checked below.
  val flat = paymentMethod.trim().uppercase()
    .replace(Regex("[^A-Z0-9]+"), "_")
    .trim('_')
  // Only input made entirely of separators or spaces reaches this point, for example " - ", which
  // flattens to an empty string.
  if (flat.isBlank()) return true
  val canonizado = flat
    .let {
      // The first matching branch wins, so order matters: text containing both EFECT and TARJETA
      // counts as cash, and EDEN is tested before QR. A value that matches nothing keeps its
      // flattened form, so "Cheque" is compared as CHEQUE.
      when {
        // CASH
        it.contains("EFECT") || it.contains("CASH") -> "EFECTIVO"
        // CARD
        it.contains("TARJETA") || it.contains("DEBITO") || it.contains("CREDITO") || it.contains("CARD") ||
          it.contains("D_BITO") || it.contains("CR_DITO") -> "TARJETA"
        // TRANSFER
        it.contains("TRANSFER") -> "TRANSFERENCIA"
        // Otros modos conocidos.
        it.contains("AMIPASS") -> "AMIPASS"
        it.contains("EDEN") -> "EDENRED"
        it.contains("PLUXEE") -> "PLUXEE"
        it.contains("QR") -> "QR"
        it.contains("CONSUMO") || it.contains("INTERNO") || it.contains("INTERNAL") -> "CONSUMO_INTERNO"
        it.contains("PENDIENT") -> "PENDIENTE"
        else -> it
      }
    }
  // Case-insensitive comparison against the configured list. With config ["efectivo"], the method
  // "cash" maps to EFECTIVO and returns true, while "Transferencia" maps to TRANSFERENCIA and
  // returns false.
  return config.any { it.equals(canonizado, ignoreCase = true) }
}

/**
 * Display label for a payment key from enabledPaymentKeys or boletaEmitePorPago. Unknown keys,
 * PENDIENTE included, are shown as the raw key.
 */
fun paymentKeyLabel(key: String): String = when (key) {
  "EFECTIVO" -> "Efectivo"
  "TRANSFERENCIA" -> "Transferencia"
  "TARJETA" -> "Tarjeta"
  "AMIPASS" -> "Amipass"
  "EDENRED" -> "Edenred"
  "PLUXEE" -> "Pluxee"
  "QR" -> "QR"
  "CONSUMO_INTERNO" -> "Consumo interno"
  else -> key
}

// Procesa una venta; ante un status HTTP de error lanza ApiException con el diagnóstico del cuerpo.
suspend fun createSaleInternal(
  baseUrl: String,
  accessToken: String,
  businessId: String = "",
  sale: SaleRequest,
): Map<String, Any?> {
  // Normalizing returns its own output unchanged, so the base that createSale has already
  // normalized does not gain a second /api/v1.
  val normalizedUrl = normalizeApiBaseUrl(baseUrl)
  val response = httpClient.post("$normalizedUrl/platform/erp/sales/process") {
    bearerAuth(accessToken)
    // The business header is sent only when an id is given. SaleRequest carries linkedBusinessId
    // in the body separately.
    if (businessId.isNotBlank()) header("x-teldarix-erp-business-id", businessId)
    contentType(ContentType.Application.Json)
    setBody(sale)
  }
  if (response.status.value !in 200..299) {
    throw ApiException(extractErrorMessage(response.body<String>()))
  }
  val body = response.body<String>()
  return try {
    // The reply is parsed with the default Json, not apiJson. Every top-level value is flattened
    // by toJsonPrimitive, so numbers and booleans come back as strings and nested objects as JSON
    // text. A 2xx body that is not a JSON object yields an empty map instead of an error.
    val data = Json.parseToJsonElement(body).jsonObject
    data.mapValues { (_, v) -> v.toJsonPrimitive() }
  } catch (e: Exception) {
    emptyMap()
  }
}

/**
 * Every primitive comes back as its content text, string or not, so 12 becomes "12" and true
 * becomes "true". JsonNull becomes null, and arrays or objects become their JSON text. Callers
 * that need numbers must parse the text again.
 */
internal fun JsonElement.toJsonPrimitive(): Any? = when {
  this is JsonNull -> null
  this is JsonPrimitive && this.isString -> content
  this is JsonPrimitive -> content
  else -> toString()
}

// Serializa cualquier valor (JSON libre del ERP) a JsonElement sin registros de @Serializable.
fun Any?.toJsonElement(): JsonElement = when (this) {
  // Recurses through maps, lists and arrays, so nested structures keep their shape. Map keys are
  // converted with toString. Any other type becomes a JSON string of its toString() text instead
  // of failing.
  null -> JsonNull
  is String -> JsonPrimitive(this)
  is Number -> JsonPrimitive(this)
  is Boolean -> JsonPrimitive(this)
  is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJsonElement() })
  is List<*> -> JsonArray(map { it.toJsonElement() })
  is Array<*> -> JsonArray(map { it.toJsonElement() })
  else -> JsonPrimitive(toString())
}

fun normalizeApiBaseUrl(rawBaseUrl: String): String {
  // The input is trimmed first, so "  erp.host  " is treated as "erp.host".
  var normalized = rawBaseUrl.trim()

  // Un input VACIO cae al dominio por defecto (DEFAULT_ERP_API_BASE_URL).
  if (normalized.isEmpty()) normalized = DEFAULT_ERP_API_BASE_URL

  // Estas direcciones en HTTP se reemplazan por el dominio por defecto.
  if (normalized.startsWith("http://203.0.113.10") || normalized.startsWith("http://203.0.113.11")) {
    normalized = DEFAULT_ERP_API_BASE_URL
  }

  // Sin esquema: HTTP para hosts de red local, HTTPS para el resto.
  if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
    val redHost = normalized.substringBefore('/')
    val esHostLocal = redHost.startsWith("localhost", ignoreCase = true) ||
      redHost.startsWith("127.") ||
      redHost.startsWith("192.168.") ||
      redHost.contains(Regex("^10\\.\\d")) ||
      redHost.contains(Regex("^172\\.(1[6-9]|2\\d|3[01])\\.")) ||
      redHost.endsWith(".local", ignoreCase = true)
    normalized = if (esHostLocal) "http://$normalized" else "https://$normalized"
  }

  normalized = normalized.trimEnd('/')
  return when {
    // Input that already ends in /api/v1 comes back as it is, so running the function a second
    // time returns the same string.
    normalized.endsWith("/api/v1") -> normalized
    normalized.endsWith("/api") -> "$normalized/v1"
    else -> "$normalized/api/v1"
  }
}

fun extractErrorMessage(raw: String): String {
  // 1) Mensaje legible del backend (cuando el cuerpo es JSON válido).
  val fromBody = runCatching {
    // Only a JSON object body counts. An array, plain text or an HTML page leaves fromBody null,
    // and the message falls back to a generic text chosen by the code.
    val obj = apiJson.parseToJsonElement(raw) as? JsonObject ?: return@runCatching null
    // message may be a string or an array of strings. An array is joined with ". ", so ["name
    // required","price invalid"] gives "name required. price invalid". If message is absent or of
    // another shape, the error field is used.
    val message = when (val m = obj["message"]) {
      is JsonPrimitive -> m.contentOrNull
      is JsonArray -> m.joinToString(". ") { it.jsonPrimitive.contentOrNull ?: "" }
      else -> null
    } ?: obj["error"]?.jsonPrimitive?.contentOrNull
    // statusCode del cuerpo como respaldo (el status real lo capta el interceptor en contexto).
    val bodyStatus = (obj["statusCode"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
    message to bodyStatus
  }.getOrNull()
  // When the body could not be read as an object, both the server message and the body status are
  // null.
  val (serverMsg, bodyStatus) = fromBody ?: (null to null)
  // 2) Contexto de la llamada que recolectó el interceptor (status/endpoint/auth).
  val status = if (ApiErrorContext.status != -1) ApiErrorContext.status else bodyStatus ?: -1

  // 3) Código canónico con explicación clara.
  val errCode = when (status) {
    // Known statuses get fixed codes, and every other 5xx gives E500-SRV. For the remaining
    // statuses, a server message plus a positive status yields E<status>-API, so 418 with a
    // message gives E418-API. Everything else, including an unknown status of -1, gives E-PARSE.
    // Example: status 404 with an empty body yields "[E404-NF] Recurso no encontrado · HTTP 404 ·
    // …".
    400 -> "E400-REQ"; 401 -> "E401-AUTH"; 403 -> "E403-PERM"; 404 -> "E404-NF"
    409 -> "E409-CONF"; 422 -> "E422-VAL"; 429 -> "E429-LIMIT"
    in 500..599 -> "E500-SRV"
    else -> if (serverMsg != null && status > 0) "E$status-API" else "E-PARSE"
  }
  // The server text is cut to 240 characters before trimming. Blank or missing text falls back to
  // a short phrase chosen by the error code.
  val msg = serverMsg?.take(240)?.trim().orEmpty().ifBlank {
    when (errCode) {
      "E404-NF" -> "Recurso no encontrado"
      "E401-AUTH" -> "No autorizado"
      "E500-SRV" -> "Error interno del servidor"
      "E-PARSE" -> "Respuesta no reconocida del servidor"
      else -> "Solicitud rechazada"
    }
  }
  // The endpoint and auth come from ApiErrorContext, the call the interceptor recorded most
  // recently, and not from the raw body passed in. A blank method shows as "?". A blank URL gives
  // "endpoint desconocido".
  val endpoint = if (ApiErrorContext.url.isNotBlank())
    "${ApiErrorContext.method.ifBlank { "?" }} ${ApiErrorContext.url}" else "endpoint desconocido"
  // The token itself never appears in the report. The report only shows whether an Authorization
  // value was recorded, as a masked value or as AUSENTE.
  val auth = if (ApiErrorContext.auth != null) "******" else "AUSENTE"
  // 4) Explicación clara de qué significa y cuál suele ser la causa.
  val explicacion = when (errCode) {
    "E401-AUTH" -> "la sesión expiró o el token es inválido — la app la renueva sola; si persiste, vuelve a iniciar sesión"
    "E403-PERM" -> "tu cuenta no tiene permisos para esta operación"
    "E404-NF" -> "el recurso ya no existe en el servidor"
    "E429-LIMIT" -> "demasiadas solicitudes seguidas — espera unos segundos"
    "E409-CONF" -> "conflicto con un estado previo (¿doble envío?)"
    "E422-VAL", "E400-REQ" -> "el servidor rechazó los datos enviados (revisa los campos)"
    "E500-SRV" -> "falla interna del servidor (no es tu conexión ni tu dispositivo)"
    else -> "respuesta inesperada — puede ser un proxy/portal de red o un error del servidor"
  }
  // 5) Reporte diagnosticable: código · mensaje · HTTP · endpoint · auth · explicación.
  val out = "[$errCode] $msg · HTTP $status · $endpoint · Token: $auth · Diagnóstico: $explicacion" +
    " · Detalle en teldarix-errors.log"
  // Each formatted error is appended to the log before it is returned, so every call of this
  // function adds one line to the log file.
  appendApiErrorLog(out)
  return out
}

/**
 * The strict decode runs first. Only if it fails is the body passed through
 * sanitizeMalformedOverviewJson and decoded again. When that second attempt also fails, its
 * message, not the first one, goes into the ApiException.
 */
internal fun decodeOverviewResponse(raw: String): ErpOverviewResponse =
  runCatching { apiJson.decodeFromString<ErpOverviewResponse>(raw) }.recoverCatching {
    apiJson.decodeFromString<ErpOverviewResponse>(sanitizeMalformedOverviewJson(raw))
  }.getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del ERP.") }

/**
 * Strict decode with apiJson for any serializable type. A decode failure becomes an ApiException
 * carrying the serializer's message, or a generic text when there is none.
 */
private inline fun <reified T> decodeApiBody(raw: String): T =
  runCatching { apiJson.decodeFromString<T>(raw) }.getOrElse {
    throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.")
  }

private fun sanitizeMalformedOverviewJson(raw: String): String {
  // Commas are repaired before the numeric pass, so fields run together by a missing comma are
  // separated before their values are rewritten.
  var sanitized = repairMissingCommasBetweenFields(raw)
  // Only these four field names are normalized. Numbers under any other key are left exactly as
  // received.
  listOf("stock", "minimumStock", "costCents", "priceCents").forEach { field ->
    sanitized = sanitizeNumericField(sanitized, field)
  }
  return sanitized
}

/**
 * The first pattern inserts a comma where a digit, } or ] is followed directly by a quoted key, so
 * 12"name": becomes 12,"name":. The second handles a key that is also missing its opening quote,
 * so }name": becomes },"name":.
 */
private fun repairMissingCommasBetweenFields(raw: String): String =
  raw
    .replace(Regex("""([0-9}\]])("([A-Za-z_][A-Za-z0-9_]*)"\s*:)"""), "$1,$2")
    .replace(Regex("""([0-9}\]])([A-Za-z_][A-Za-z0-9_]*"\s*:)"""), "$1,\"$2")

/**
 * The pattern ends at the quote that opens the value, so the literal rewritten is the quoted text.
 * For example, "stock": "1.234,5" becomes "stock": "1234.5". A value that is not quoted does not
 * match and is left alone.
 */
private fun sanitizeNumericField(raw: String, fieldName: String): String {
  val regex = Regex(""""$fieldName"\s*:\s*"""")
  // All matches are collected from the unedited text before any rewrite takes place.
  val matches = regex.findAll(raw).toList()
  if (matches.isEmpty()) return raw
  val builder = StringBuilder(raw)
  // offset records how much earlier rewrites have lengthened or shortened the builder, so
  // positions taken from the original text still land on the right value. Rewriting 1.234,5 (7
  // chars) to 1234.5 (6 chars) moves every later position back by 1.
  var offset = 0
  matches.forEach { match ->
    val valueStart = match.range.last + 1 + offset
    val end = findNumericLiteralEnd(builder, valueStart)
    // When no numeric literal starts at the value position, for example with text, an empty string
    // or a lone "-", that occurrence is left unchanged.
    if (end > valueStart) {
      val literal = builder.substring(valueStart, end)
      val normalized = normalizeMalformedNumericLiteral(literal)
      builder.replace(valueStart, end, normalized)
      offset += normalized.length - literal.length
    }
  }
  return builder.toString()
}

/**
 * Scans an optional leading minus, then digits, accepting a . or , only after a digit has been
 * seen and only when another digit follows it. Returns the index just past the last accepted
 * character, or startIndex when no digit was found. For 1.234,5" it stops at the closing quote, 7
 * characters past the start.
 */
private fun findNumericLiteralEnd(source: CharSequence, startIndex: Int): Int {
  var index = startIndex
  if (index >= source.length) return index
  if (source[index] == '-') index++
  var seenDigit = false
  while (index < source.length) {
    val char = source[index]
    if (char.isDigit()) {
      seenDigit = true
      index++
      continue
    }
    // A trailing separator is not taken in: for "12." the scan stops after the 2, and the dot
    // stays outside the literal.
    if ((char == '.' || char == ',') && index + 1 < source.length && source[index + 1].isDigit() && seenDigit) {
      index++
      continue
    }
    break
  }
  return if (seenDigit) index else startIndex
}

private fun normalizeMalformedNumericLiteral(value: String): String {
  val trimmed = value.trim()
  val dotCount = trimmed.count { it == '.' }
  val commaCount = trimmed.count { it == ',' }
  // The branch depends on how many of each separator appear. 1.234.567 gives 1234567 (dots as
  // thousands separators). 1,234,567 gives 1234567. A single comma is a decimal mark, so 12,5
  // gives 12.5. A lone dot is kept, so 12.5 stays 12.5.
  return when {
    dotCount > 1 && commaCount == 0 -> trimmed.replace(".", "")
    commaCount > 1 && dotCount == 0 -> trimmed.replace(",", "")
    // When both separators appear, the later one is the decimal mark: 1.234,5 gives 1234.5, and
    // 1,234.5 also gives 1234.5.
    dotCount > 0 && commaCount > 0 -> {
      val lastDot = trimmed.lastIndexOf('.')
      val lastComma = trimmed.lastIndexOf(',')
      if (lastComma > lastDot) trimmed.replace(".", "").replace(",", ".") else trimmed.replace(",", "")
    }
    commaCount == 1 && dotCount == 0 -> trimmed.replace(",", ".")
    else -> trimmed
  }
}

// Other names the callers use for the helpers above.
@JvmName("httpClientOf") fun getHttpClient(): HttpClient = httpClient
internal val ErpJson = apiJson
@JvmName("extractErrorMessageOf") fun String.extractErrorMessage(): String = extractErrorMessage(this)
@JvmName("normalizeApiBaseUrlOf") fun String.normalizeApiBaseUrl(): String = normalizeApiBaseUrl(this)
/**
 * Extension-call form of isOfflineFailure(Throwable?), used as throwable.isOfflineFailure() in the
 * cache fallbacks below.
 */
fun Throwable?.isOfflineFailure(): Boolean = isOfflineFailure(this)
@JvmName("toJsonElementOf") fun toJsonElement(value: Any?): JsonElement = value.toJsonElement()
@JvmName("toJsonPrimitiveOf") internal fun toJsonPrimitive(element: JsonElement): Any? = element.toJsonPrimitive()
/**
 * Only ignoreUnknownKeys is set, so a Json built with this keeps every other kotlinx default.
 * parseProducts builds a new one with it on every call.
 */
fun configureProductsJson(builder: JsonBuilder) { builder.ignoreUnknownKeys = true }
// The JVM's default trust store serves every HTTPS host.
internal fun configureCioTls(config: CIOEngineConfig) {}

/**
 * Namespace for the ERP endpoints. Every method gets the raw base URL and the session token as
 * arguments and reaches the server through the shared httpClient, so the interceptor's token
 * refresh and error context apply to all of them. The object holds no mutable state of its own,
 * only constants and private helpers.
 */
object ErpApi {
/**
 * HTTP client for the ERP API.
 *
 * Every request is sent with the bearer token [accessToken].
 * Responses are returned as raw strings.
 *
 * Authentication header: Authorization: Bearer {accessToken}
 * Business selection: business id header (optional in [fetchOrders])
 */
    /**
     * Fetches ERP orders from the API.
     *
     * @param baseUrl    API origin; normalized before use.
     * @param limit      Maximum number of orders to return, clamped to 1–1000. Null sends no limit.
     * @param accessToken Session token sent as bearer authorization.
     * @param businessId Optional business ID, sent as the business id header when not blank.
     * @return Raw response body.
     * @throws ApiException on non-2xx HTTP status.
     */
    internal suspend fun fetchOrders(
        baseUrl: String,
        limit: Int?,
        accessToken: String,
        businessId: String?,
    ): String {
        // Extension form of normalizeApiBaseUrl, so a base given without a scheme or an /api
        // suffix is completed before the path is appended.
        val apiBaseUrl = baseUrl.normalizeApiBaseUrl()
        val queryParams = buildString {
            // limit is clamped, so 0 becomes 1 and 5000 becomes 1000. null adds no query string at
            // all and leaves the page size to the server.
            if (limit != null) append("?limit=${limit.coerceIn(1, 1_000)}")
        }
        val url = "$apiBaseUrl/platform/erp/orders$queryParams"

        val response = httpClient.get(url) {
            bearerAuth(accessToken)
            // The business header is omitted for null and for blank ids alike.
            if (!businessId.isNullOrBlank()) {
                header("x-teldarix-erp-business-id", businessId)
            }
        }

        val statusCode = response.status.value
        // The body is read as text before the status check, so the same string serves as the
        // return value on success and as the input of extractErrorMessage on failure.
        val body = response.body<String>()

        if (statusCode !in 200..299) {
            throw ApiException(extractErrorMessage(body))
        }
        return body
    }

    /**
     * Fetches all combo definitions from the API.
     *
     * @param baseUrl     API origin; normalized before use.
     * @param accessToken Session token sent as bearer authorization.
     * @param businessId  Business ID, sent as the business id header.
     * @return Raw response body.
     * @throws ApiException on non-2xx HTTP status.
     */
    private suspend fun getCombosRemote(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): String {
        val apiBaseUrl = baseUrl.normalizeApiBaseUrl()
        val url = "$apiBaseUrl/platform/erp/combos"

        val response = httpClient.get(url) {
            bearerAuth(accessToken)
            // Unlike fetchOrders, the header is always sent here, even with an empty businessId.
            header("x-teldarix-erp-business-id", businessId)
        }

        val statusCode = response.status.value
        val body = response.body<String>()

        if (statusCode !in 200..299) {
            throw ApiException(extractErrorMessage(body))
        }
        return body
    }

    suspend fun login(
        baseUrl: String,
        email: String,
        password: String,
    ): LoginResponse {
        // /auth/login is an auth path, so a 401 here goes straight back to the caller from the
        // interceptor and no refresh is attempted.
        val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/auth/login") {
            contentType(ContentType.Application.Json)
            // The email is trimmed. The password is sent exactly as typed, surrounding spaces
            // included.
            setBody(mapOf("email" to email.trim(), "password" to password))
        }

        return when (response.status.value) {
            in 200..299 -> {
                val responseText = response.body<String>()
                // A 2xx body that does not fit LoginResponse becomes an ApiException carrying the
                // decoder's message instead of the raw serialization exception.
                runCatching { apiJson.decodeFromString(LoginResponse.serializer(), responseText) }
                    .getOrElse {
                        throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.")
                    }
            }
            else -> throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

    suspend fun refreshLogin(baseUrl: String, accessToken: String, email: String): LoginResponse {
        // This call is a GET on /auth/refresh, while the interceptor's silent refresh posts to the
        // same path. The interceptor's 401 retry skips both because of isAuthPath.
        val response: HttpResponse = getHttpClient().get(normalizeApiBaseUrl(baseUrl) + "/auth/refresh") {
            bearerAuth(accessToken)
        }
        // The body is read before the status check, so one read serves both the error path and the
        // decode.
        val body = response.body<String>()
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(body))
        }

        return try {
            apiJson.decodeFromString<LoginResponse>(body)
        } catch (error: Throwable) {
            throw ApiException(error.message ?: "No pudimos leer la respuesta del servidor.")
        }
    }

    suspend fun requestPasswordReset(baseUrl: String, email: String) {
        // Only the trimmed email is sent. A 2xx reply is accepted without reading its body.
        val response: HttpResponse = getHttpClient().post(normalizeApiBaseUrl(baseUrl) + "/auth/forgot-password") {
            contentType(ContentType.Application.Json)
            setBody(mapOf("email" to email.trim()))
        }

        if (response.status.value !in 200..299) {
            val body = response.body<String>()
            throw ApiException(extractErrorMessage(body))
        }
    }

    /**
     * Valida el código enviado por correo.
     * @throws ApiException si el servidor responde con un estado distinto de 2xx.
     */
    suspend fun validateResetCode(baseUrl: String, email: String, code: String) {
        val response = getHttpClient().post("${normalizeApiBaseUrl(baseUrl)}/auth/validate-reset-code") {
            contentType(ContentType.Application.Json)
            // Both the email and the code are trimmed, so a code pasted with spaces or a newline
            // still matches.
            setBody(mapOf("email" to email.trim(), "code" to code.trim()))
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

    /**
     * Verifica el código y establece la nueva contraseña.
     * @throws ApiException si el servidor responde con un estado distinto de 2xx.
     */
    suspend fun resetPasswordWithCode(baseUrl: String, email: String, code: String, newPassword: String) {
        val response = getHttpClient().post("${normalizeApiBaseUrl(baseUrl)}/auth/reset-password") {
            contentType(ContentType.Application.Json)
            // The email and the code are trimmed as in validateResetCode. The new password is sent
            // unmodified.
            setBody(mapOf("email" to email.trim(), "code" to code.trim(), "newPassword" to newPassword))
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

    suspend fun fetchAppUpdateInfo(baseUrl: String): AppUpdateInfo? {
        val normalized = normalizeApiBaseUrl(baseUrl)
        val platform = otaPlatformId()
        val arch = otaArchId()
        // Platform and architecture come from otaPlatformId and otaArchId and are placed in the
        // query without URL encoding. No bearer token is set on this request.
        val res = httpClient.get("$normalized/platform/app/update-check?platform=$platform&arch=$arch")
        // A 404 yields null instead of an error. Any other non-2xx status throws with the
        // extracted server message.
        if (res.status.value == 404) return null
        val text = if (res.status.value in 200..299) res.body<String>() else throw ApiException(extractErrorMessage(res.body<String>()))
        // The nullable serializer lets a body of literal JSON null also yield null. Any other body
        // that does not fit AppUpdateInfo throws ApiException.
        return runCatching { apiJson.decodeFromString(AppUpdateInfo.serializer().nullable, text) }
            .getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }
    }

    suspend fun downloadAppUpdate(
        baseUrl: String,
        info: AppUpdateInfo,
        onProgress: (Float) -> Unit = {},
    ): String? {
        val platform = otaPlatformId()
        val targetPath = otaPackageTargetPath(platform)
        // A blank target path from otaPackageTargetPath makes the call return null before any
        // request is sent.
        if (targetPath.isBlank()) return null
        val normalized = normalizeApiBaseUrl(baseUrl)
        val url = "$normalized/platform/app/download?platform=$platform&arch=${otaArchId()}"
        // Blocking file I/O runs on Dispatchers.IO, so onProgress is invoked on an IO thread. UI
        // callers have to switch threads themselves.
        return withContext(Dispatchers.IO) {
            // Streams the update package into targetPath, reporting progress as a 0..1 fraction.
            httpClient.prepareGet(url).execute { response ->
                if (!response.status.isSuccess()) {
                    throw ApiException(extractErrorMessage(response.bodyAsText()))
                }
                // Without a Content-Length header, total is -1. Then no intermediate progress is
                // reported, only the final 1f.
                val total = response.contentLength() ?: -1L
                val target = File(targetPath)
                // Missing parent directories are created. An existing file at targetPath is
                // overwritten, because outputStream() truncates it.
                target.parentFile?.mkdirs()
                var read = 0L
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                response.bodyAsChannel().toInputStream().use { input ->
                    target.outputStream().use { output ->
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            read += count
                            // Progress is the fraction read so far. For example, 3 MB read of a 12
                            // MB package reports 0.25.
                            if (total > 0) onProgress(read.toFloat() / total)
                        }
                    }
                }
                // Reported once the streams are closed, even when no intermediate progress was
                // sent. The returned path is the file just written.
                onProgress(1f)
                targetPath
            }
        }
    }

    // Calls the ERP overview endpoint and turns the response into the widget summary; any failure yields null.
    suspend fun fetchOverview(
        baseUrl: String,
        accessToken: String,
        businessId: String
    ): WidgetOverview? {
        return try {
            val normalizedBase = normalizeApiBaseUrl(baseUrl)
            val url = "$normalizedBase/platform/erp/overview"

            val response: HttpResponse = httpClient.get(url) {
                bearerAuth(accessToken)
                header("x-teldarix-erp-business-id", businessId)
            }

            // A non-2xx status gives null without calling extractErrorMessage, so nothing is
            // logged for it.
            if (response.status.value !in 200..299) {
                return null
            }

            val body: String = response.body()
            // decodeOverviewResponse may throw ApiException on unreadable JSON. The catch at the
            // end of this function turns it, like any other exception, into null.
            val overview = decodeOverviewResponse(body)

            // Active items at or below their minimum stock (at least 1)
            val lowStockItems = overview.inventorySnapshot.filter {
                // The floor of 1 means that an item with minimumStock 0 still counts as low at
                // stock 1, but not at 1.5. With minimumStock 5, it counts as low at 5 or less.
                it.status == "ACTIVE" && it.stock <= maxOf(it.minimumStock, 1.0)
            }
            val presentSalespeopleCount = overview.attendance.count { it.status == "CHECKED_IN" }
            // Only PAID and FULFILLED sales count. The sum runs over whatever recentSales holds,
            // with no date filter applied here.
            val todaySales = overview.recentSales.filter { it.status == "PAID" || it.status == "FULFILLED" }
            val todaySalesCents = todaySales.sumOf { it.totalCents }
            val todaySalesCount = todaySales.size
            val activeWorkday = overview.activeWorkday != null

            WidgetOverview(
                null,
                workdayOpen = activeWorkday,
                todaySalesCents = todaySalesCents,
                todaySalesCount = todaySalesCount,
                totalProducts = overview.inventorySnapshot.count { it.status == "ACTIVE" },
                lowStockCount = lowStockItems.size,
                activeEmployees = presentSalespeopleCount,
                totalEmployees = overview.team.size,
                recentSales = overview.recentSales.take(5).map {
                    // Only the first five sales, in the order the server sent them. A blank
                    // customer name shows as Cliente, and a missing createdAt becomes an empty
                    // string.
                    WidgetSale(
                        customerName = it.customerName.ifBlank { "Cliente" },
                        totalCents = it.totalCents,
                        createdAt = it.createdAt ?: ""
                    )
                },
                criticalProducts = lowStockItems.take(5).map {
                    // The critical list is the first five low-stock items in inventory order. A
                    // blank unit shows as ud.
                    WidgetInventoryItem(
                        name = it.name,
                        stock = it.stock,
                        unit = it.unit.ifBlank { "ud" }
                    )
                },
                employees = overview.team.map { member ->
                    val isPresent = overview.attendance.any {
                        // A member counts as present if any attendance row with the same
                        // salesperson id is CHECKED_IN. The scan repeats for each member, so the
                        // cost grows with team size times attendance rows.
                        it.salespersonId == member.id && it.status == "CHECKED_IN"
                    }
                    WidgetEmployee(
                        name = member.name.ifBlank { member.email },
                        isCheckedIn = isPresent
                    )
                }
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Name of the business header, used by loadBootstrap's fetch helper and by sessionAuthHeaders.
     * Most other calls in this object spell the same literal inline.
     */
    private val BusinessIdHeader = "x-teldarix-erp-business-id"

    suspend fun loadBootstrap(
        baseUrl: String,
        accessToken: String,
        login: LoginResponse,
        businessId: String?,
    ): ErpBootstrap {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)

        // The business header is added only when asked for and when businessId is non-null. An
        // empty string is not null, so it is still sent as an empty header value.
        suspend fun fetch(path: String, withBusiness: Boolean): HttpResponse =
            httpClient.get("$apiBaseUrl$path") {
                bearerAuth(accessToken)
                if (withBusiness && businessId != null) {
                    header(BusinessIdHeader, businessId)
                }
            }

        // Any non-2xx status becomes an ApiException carrying the extracted server message.
        suspend fun checkStatus(response: HttpResponse) {
            if (response.status.value !in 200..299) {
                throw ApiException(extractErrorMessage(response.body<String>()))
            }
        }

        // Wraps any decode failure in ApiException, so bootstrap callers deal with a single
        // exception type.
        fun <T> decodeApi(raw: String, strategy: DeserializationStrategy<T>): T =
            try {
                apiJson.decodeFromString(strategy, raw)
            } catch (e: Throwable) {
                throw ApiException(e.message ?: "No pudimos leer la respuesta del servidor.")
            }

        // Throws when the value is present but not a primitive.
        fun JsonObject.textOrNull(key: String): String? =
            this[key]?.jsonPrimitive?.contentOrNull

        // ── Critical requests (throw on failure) ──────────────────────────────
        val overviewResponse = fetch("/platform/erp/overview", withBusiness = true)
        // Overview, sites and orders are required. They are requested in this order, and the first
        // non-2xx among them aborts the whole bootstrap with its error before any of the optional
        // requests run.
        checkStatus(overviewResponse)

        val sitesResponse = fetch("/platform/sites", withBusiness = false)
        checkStatus(sitesResponse)

        val ordersResponse = fetch("/platform/erp/orders", withBusiness = false)
        checkStatus(ordersResponse)

        // ── Non-critical requests (fallback to empty on failure) ───────────────
        val businessesResponse = fetch("/platform/erp/businesses", withBusiness = false)
        // A non-2xx businesses reply degrades to an empty list. A 2xx body that fails to decode
        // still throws, because this decodeApi call has no try around it.
        val businesses = if (businessesResponse.status.value in 200..299)
            decodeApi(businessesResponse.body(), ListSerializer(ErpBusiness.serializer()))
        else emptyList()

        val products = try {
            // getProducts goes through cachedRead, and any exception gives an empty list. A null
            // businessId becomes an empty string, which sessionAuthHeaders replaces with the
            // navigation state's business id.
            getProducts(baseUrl, accessToken, businessId ?: "")
        } catch (e: Exception) {
            emptyList()
        }

        val promotions = try {
            // This request and its decode sit inside the try, so a network error, an error status
            // or an unreadable body all give an empty list.
            val response = fetch("/platform/erp/promotions", withBusiness = true)
            if (response.status.value in 200..299)
                decodeApi(response.body(), ListSerializer(PromotionSummary.serializer()))
            else emptyList()
        } catch (e: Exception) {
            emptyList()
        }

        val combos = try {
            // getCombos reads through the combos cache and getCombosRemote. Any failure, including
            // the remote call's ApiException, gives an empty list.
            getCombos(baseUrl, accessToken, businessId ?: "")
        } catch (e: Exception) {
            emptyList()
        }

        // ── Decode overview ───────────────────────────────────────────────────
        val overview = decodeOverviewResponse(overviewResponse.body<String>())

        // ── Reservations (raw JSON extraction) ─────────────────────────────────
        val reservations = runCatching {
            // The same overview body is parsed again as a tree to pull out the reservations array.
            // Any failure in here, such as a non-object entry rejected by jsonObject or a
            // non-primitive field rejected by textOrNull, empties the whole list instead of
            // skipping one entry.
            val raw = overviewResponse.body<String>()
            val root = apiJson.parseToJsonElement(raw).jsonObject
            val arr = root["reservations"]?.jsonArray ?: return@runCatching emptyList<ErpReservationInfo>()
            arr.map { el ->
                val obj = el.jsonObject
                ErpReservationInfo(
                    id = obj.textOrNull("id") ?: "",
                    title = obj.textOrNull("title") ?: "",
                    customerName = obj.textOrNull("customerName") ?: "",
                    customerPhone = obj.textOrNull("customerPhone") ?: "",
                    startsAt = obj.textOrNull("startsAt") ?: "",
                    endsAt = obj.textOrNull("endsAt") ?: "",
                    employeeId = obj.textOrNull("employeeId") ?: "",
                    employeeName = obj.textOrNull("employeeName") ?: "",
                    serviceType = obj.textOrNull("serviceType") ?: "",
                    notes = obj.textOrNull("notes") ?: "",
                    status = obj.textOrNull("status") ?: "PENDING",
                    color = obj.textOrNull("color") ?: "",
                    linkedTableId = obj.textOrNull("linkedTableId"),
                    items = obj["items"]?.jsonArray?.mapNotNull { itemEl ->
                        val item = itemEl.jsonObject
                        // Items without a name are skipped. quantity and unitPriceCents are read
                        // from the primitive's text, so 2 and "2" both give 2.0, while text that
                        // cannot be parsed falls back to 1.0 and 0.
                        val name = item.textOrNull("name") ?: return@mapNotNull null
                        ErpReservationItemInfo(
                            source = item.textOrNull("source") ?: "SERVICE",
                            refId = item.textOrNull("refId") ?: "",
                            name = name,
                            quantity = item.textOrNull("quantity")?.toDoubleOrNull() ?: 1.0,
                            unitPriceCents = item.textOrNull("unitPriceCents")?.toLongOrNull() ?: 0L,
                        )
                    } ?: emptyList(),
                )
            }
        }.getOrDefault(emptyList())

        // Sites and orders are decoded only here, so a decode failure of either one throws after
        // every fetch has run. team is built from the overview's team and finance entries, not
        // from a request of its own. A null product list becomes empty.
        return ErpBootstrap(
            login = login,
            overview = overview,
            sites = decodeApi(sitesResponse.body(), ListSerializer(SiteSummary.serializer())),
            orders = decodeApi(ordersResponse.body(), ErpOrdersResponse.serializer()),
            team = ErpTeamResponse(salespeople = overview.team, financeEntries = overview.financeEntries),
            businesses = businesses,
            preparedProducts = products ?: emptyList(),
            promotions = promotions,
            combos = combos,
            reservations = reservations,
        )
    }

    // Any request or decoding failure yields an empty list.
    suspend fun fetchBusinesses(baseUrl: String, accessToken: String): List<ErpBusiness> {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        return runCatching {
            // No business header is sent here, unlike loadBootstrap's call to the same path.
            val response = httpClient.get("$apiBaseUrl/platform/erp/businesses") {
                bearerAuth(accessToken)
            }
            if (response.status.value !in 200..299) {
                emptyList()
            } else {
                val raw = response.body<String>()
                runCatching {
                    apiJson.decodeFromString(ListSerializer(ErpBusiness.serializer()), raw)
                }.getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Opens the workday: posts the opening cash data and returns the overview,
     * or throws an ApiException with the server's message.
     */
    suspend fun openWorkday(
        baseUrl: String,
        accessToken: String,
        linkedSiteId: String?,
        openingCashCents: Long,
        businessId: String? = null
    ): ErpOverviewResponse {
        val httpResponse: HttpResponse = httpClient.post(normalizeApiBaseUrl(baseUrl) + "/platform/erp/workday/open") {
            bearerAuth(accessToken)
            // The header is added only for a non-blank businessId. null and "" both leave it out.
            businessId
                ?.takeIf { it.isNotBlank() }
                ?.let { header("x-teldarix-erp-business-id", it) }
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    // linkedSiteId is sent only when it is not blank. openingCashCents is always
                    // sent, 0 included.
                    linkedSiteId?.takeIf { it.isNotBlank() }?.let { put("linkedSiteId", it) }
                    put("openingCashCents", openingCashCents)
                },
            )
        }
        if (httpResponse.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(httpResponse.body<String>()))
        }
        // Decoded through ContentNegotiation with apiJson. A body that does not fit
        // ErpOverviewResponse throws the serialization exception, not ApiException.
        return httpResponse.body()
    }

    suspend fun closeWorkday(
        baseUrl: String,
        accessToken: String,
        sessionId: String,
        closingCashCents: Long,
        note: String = "",
        businessId: String? = null,
    ): ErpOverviewResponse {
        val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/workday/close") {
            bearerAuth(accessToken)
            businessId?.takeIf { it.isNotBlank() }?.let { header("x-teldarix-erp-business-id", it) }
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("sessionId", sessionId)
                    put("closingCashCents", closingCashCents)
                    // note is always sent, and it defaults to an empty string.
                    put("note", note)
                },
            )
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body()))
        }
        return response.body()
    }

    suspend fun checkInEmployee(
        baseUrl: String,
        accessToken: String,
        businessId: String?,
        sessionId: String,
        salespersonId: String,
    ): ErpOverviewResponse? {
        // A fresh client operation id for each call. It goes into the body itself, so the queued
        // text and the direct send carry the same id.
        val opId = newClientOpId()
        val body = buildJsonObject {
            put("clientOpId", opId)
            put("sessionId", sessionId)
            put("salespersonId", salespersonId)
        }
        // The body is serialized once and handed over as text together with the direct-send block.
        // When offlineFallbackOrEnqueue uses the fallback instead, the caller gets null, and the
        // attendance is marked IN locally at once.
        return offlineFallbackOrEnqueue(
            method = "POST",
            path = "/platform/erp/workday/check-in",
            bodyJson = body.toString(),
            businessId = businessId.orEmpty(),
            label = "Marca de entrada (offline)",
            fallback = {
                // Reflejo inmediato: marcado como IN aunque todavia no se concilie
                // con el backend.
                LocalAttendanceState.set(salespersonId, "IN")
                null
            },
        ) {
            // Direct send through checkInEmployeeRequest, which receives the same JsonObject that
            // was serialized for the queue.
            checkInEmployeeRequest(baseUrl, accessToken, businessId, body)
        }
    }

    suspend fun checkOutEmployee(
        baseUrl: String,
        accessToken: String,
        businessId: String?,
        attendanceId: String,
        salespersonId: String = "",
        sessionId: String = "",
    ): ErpOverviewResponse? {
        val opId = newClientOpId()
        val body = buildJsonObject {
            put("clientOpId", opId)
            // Blank identifiers are left out of the body, so only the ones actually given reach
            // the server. All three default to empty, except attendanceId, which has no default.
            if (attendanceId.isNotBlank()) put("attendanceId", attendanceId)
            if (salespersonId.isNotBlank()) put("salespersonId", salespersonId)
            if (sessionId.isNotBlank()) put("sessionId", sessionId)
        }
        // The fallback marks the salesperson OUT locally. With the default empty salespersonId,
        // LocalAttendanceState.set receives an empty id.
        return offlineFallbackOrEnqueue(
            method = "POST",
            path = "/platform/erp/workday/check-out",
            bodyJson = body.toString(),
            businessId = businessId.orEmpty(),
            label = "Marca de salida (offline)",
            fallback = {
                LocalAttendanceState.set(salespersonId, "OUT")
                null
            },
        ) {
            // This call resolves to the four-argument overload that takes the prepared JsonObject,
            // not to this function again.
            checkOutEmployee(baseUrl, accessToken, businessId, body)
        }
    }

    suspend fun getWorkdayDetail(
        baseUrl: String,
        accessToken: String,
        businessId: String?,
        workdayId: String,
    ): WorkdayDetailResponse {
        val response: HttpResponse = getHttpClient()
            .get("${normalizeApiBaseUrl(baseUrl)}/platform/erp/workday/$workdayId/detail") {
                bearerAuth(accessToken)
                // The business header is only sent when an id is given
                if (!businessId.isNullOrBlank()) {
                    header("x-teldarix-erp-business-id", businessId)
                }
            }
        if (!response.status.isSuccess()) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        return response.body()
    }

    // Posts a quantity change for an inventory item and decodes the returned item summary.
    suspend fun adjustInventory(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        itemId: String,
        quantityDelta: Double,
        note: String = "",
        clientOpId: String = "",
    ): InventoryItemSummary {
        val apiBase = normalizeApiBaseUrl(baseUrl)
        val response = getHttpClient().post("$apiBase/platform/erp/inventory/adjust") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            header("x-teldarix-erp-business-id", businessId)
            setBody(
                buildJsonObject {
                    put("itemId", itemId)
                    put("quantityDelta", quantityDelta)
                    put("note", note)
                    // clientOpId is optional here, and a blank one is left out of the body.
                    // itemId, quantityDelta and note are always sent.
                    if (clientOpId.isNotBlank()) put("clientOpId", clientOpId)
                }
            )
        }

        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }

        // Decoded through ContentNegotiation. A body that does not fit InventoryItemSummary throws
        // the serialization exception, not ApiException.
        return response.body<InventoryItemSummary>()
    }

    suspend fun adjustInventoryBatch(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        items: List<Map<String, Any?>>
    ) {
        val client = getHttpClient()
        val url = normalizeApiBaseUrl(baseUrl) + "/platform/erp/inventory/adjust-batch"
        val payload = buildJsonObject {
            put("items", buildJsonArray {
                items.forEach { map ->
                    add(buildJsonObject {
                        // Every map entry becomes a field through toJsonElement, so nested maps
                        // and lists keep their shape and values of other types go out as strings.
                        for ((k, v) in map) put(k, toJsonElement(v))
                    })
                }
            })
        }
        val resp = client.post(url) {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            header("x-teldarix-erp-business-id", businessId)
            setBody(payload)
        }
        if (resp.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(resp.body<String>()))
        }
    }

    suspend fun updateCustomerPointsProgram(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        settings: CustomerPointsProgram
    ) {
        // settings is wrapped under a settings key and encoded with apiJson, so null properties
        // are left out and default values are written.
        val payload = buildJsonObject { put("settings", apiJson.encodeToJsonElement(CustomerPointsProgram.serializer(), settings)) }
        // The result of offlineFallbackOrEnqueue is discarded, so the function returns Unit
        // whether the call was sent or queued.
        offlineFallbackOrEnqueue(
            method = "PATCH",
            path = "/platform/erp/customer-points/program",
            bodyJson = payload.toString(),
            businessId = businessId,
            label = "Programa de puntos (offline)",
            fallback = { Unit },
            block = {
                updateCustomerPointsProgramOperation(
                    baseUrl = baseUrl,
                    accessToken = accessToken,
                    businessId = businessId,
                    payload = payload
                )
            }
        )
    }

    suspend fun adjustCustomerPoints(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        customerId: String,
        pointsDelta: Int
    ) {
        // Client-side operation id sent along with the payload.
        val clientOpId = newClientOpId()
        // The note is fixed text, so every adjustment made through this call carries the same
        // note.
        val payload = buildJsonObject {
            put("clientOpId", clientOpId)
            put("customerId", customerId)
            put("pointsDelta", pointsDelta)
            put("note", "Ajuste desde ERP")
        }
        offlineFallbackOrEnqueue(
            method = "POST",
            path = "/platform/erp/customer-points/adjust",
            bodyJson = payload.toString(),
            businessId = businessId,
            label = "Ajuste de puntos (offline)",
            fallback = { Unit },
            block = {
                adjustCustomerPointsOperation(
                    baseUrl = baseUrl,
                    accessToken = accessToken,
                    businessId = businessId,
                    payload = payload
                )
            }
        )
    }

    suspend fun updateInventoryItem(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        itemId: String,
        updates: Map<String, String>,
        packages: List<PackagePresentation>? = null,
    ): InventoryItemSummary {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response =
            getHttpClient().patch("$normalizedBaseUrl/platform/erp/inventory/items") {
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                header("x-teldarix-erp-business-id", businessId)
                setBody(
                    buildJsonObject {
                        // These three keys must hold exactly "true" or "false", checked
                        // case-sensitively with toBooleanStrictOrNull. Anything else, such as
                        // "True" or "1", throws IllegalArgumentException before any request is
                        // sent.
                        updates.forEach { (key, value) ->
                            when (key) {
                                // These flags are sent as JSON booleans; anything else stays a string.
                                "syncLinkedStock", "isWeighted", "allowsLooseFraction" ->
                                    put(
                                        key,
                                        value.toBooleanStrictOrNull()
                                            ?: throw IllegalArgumentException("Valor booleano inválido para $key."),
                                    )
                                else -> put(key, value)
                            }
                        }
                        // itemId is written after the updates, so an updates entry named itemId is
                        // overwritten by the argument.
                        put("itemId", itemId)
                        // A null packages argument leaves the field out. An empty list sends []
                        // explicitly.
                        packages?.let { put("packages", packagePresentationsJson(it)) }
                    },
                )
            }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        return response.body()
    }

    // --- Team / Salespeople ---

suspend fun createSalesperson(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    name: String,
    email: String,
    role: String
): SalespersonSummary {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.post("$apiBaseUrl/platform/erp/team/salespeople") {
        bearerAuth(accessToken)
        contentType(ContentType.Application.Json)
        // businessId travels in the body here, not in the business header. The map is serialized
        // through ContentNegotiation.
        setBody(mapOf("name" to name, "email" to email, "role" to role, "businessId" to businessId))
    }
    if (!response.status.isSuccess()) {
        val raw = response.body<String>()
        throw ApiException(extractErrorMessage(raw))
    }
    return response.body<SalespersonSummary>()
}

    // Deletes one salesperson; a non-2xx reply is turned into an ApiException carrying the server's message.
    suspend fun deleteSalesperson(baseUrl: String, accessToken: String, salespersonId: String) {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        // salespersonId is placed into the path as given.
        val response = httpClient.delete("$apiBaseUrl/platform/erp/team/salespeople/$salespersonId") {
            bearerAuth(accessToken)
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body()))
        }
    }

    // Sends a PATCH request with the salesperson data and returns the parsed
    // summary, or throws an ApiException carrying the server's error message.
    suspend fun updateSalesperson(
        baseUrl: String,
        accessToken: String,
        salespersonId: String,
        name: String,
        email: String,
        role: String,
        avatarUrl: String = "",
        pin: String? = null
    ): SalespersonSummary {
        val base = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.patch("$base/platform/erp/team/salespeople") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("salespersonId", salespersonId)
                put("name", name)
                put("email", email)
                put("role", role)
                // avatarUrl is always sent, so the default empty string goes out whenever no URL
                // is passed.
                put("avatarUrl", avatarUrl)
                // A null or blank pin is left out of the body. Any other pin is sent as given.
                if (!pin.isNullOrBlank()) put("pin", pin)
            })
        }
        if (response.status.value in 200..299) {
            return response.body<SalespersonSummary>()
        } else {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

    suspend fun updateSalespersonFingerprint(
        baseUrl: String,
        accessToken: String,
        salespersonId: String,
        fingerprintTemplate: String,
    ): SalespersonSummary {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response: HttpResponse = httpClient.patch("$apiBaseUrl/platform/erp/team/salespeople/fingerprint") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("salespersonId", salespersonId)
                put("fingerprintTemplate", fingerprintTemplate)
            })
        }
        if (response.status.value in 200..299) {
            return response.body<SalespersonSummary>()
        }
        // Non-2xx: surface the server's error message
        throw ApiException(extractErrorMessage(response.body<String>()))
    }

    suspend fun updateFinanceEntry(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        entryId: String,
        title: String? = null,
        category: String? = null,
        amountCents: Long? = null,
        status: String? = null,
        paymentMethod: String? = null,
        note: String? = null,
        occurredOnIso: String? = null
    ) {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        // Only non-null arguments become fields. A null leaves the field out of the PATCH body,
        // while an empty string is sent as an empty value.
        val body = buildJsonObject {
            title?.let { put("title", it) }
            category?.let { put("category", it) }
            amountCents?.let { put("amountCents", it) }
            status?.let { put("status", it) }
            paymentMethod?.let { put("paymentMethod", it) }
            note?.let { put("note", it) }
            // occurredOnIso is sent under the key occurredOn, as given, with no reformatting.
            occurredOnIso?.let { put("occurredOn", it) }
        }
        val response = httpClient.patch("$apiBaseUrl/platform/erp/finance/entries/$entryId") {
            bearerAuth(accessToken)
            if (businessId.isNotBlank()) {
                header("x-teldarix-erp-business-id", businessId)
            }
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (response.status.value !in 200..299) {
            val raw = response.body<String>()
            throw ApiException(extractErrorMessage(raw))
        }
    }

    suspend fun deleteFinanceEntry(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        entryId: String,
    ) {
        val url = normalizeApiBaseUrl(baseUrl) + "/platform/erp/finance/entries/$entryId"
        val response = httpClient.delete(url) {
            bearerAuth(accessToken)
            // The header is sent only for a non-blank businessId.
            businessId.takeIf { it.isNotBlank() }?.let {
                header("x-teldarix-erp-business-id", it)
            }
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

    // Sube un movimiento de caja al backend propio (/platform/erp/finance/entries).
    // occurredOn: "YYYY-MM-DD" forzado desde el cliente (ClockSync). Si no se puede enviar,
    // encola la acción y devuelve un optimista (id local "local-...").
    suspend fun createFinanceEntry(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        category: String,
        amountCents: Long,
        type: String,
        title: String = "",
        note: String = "",
        status: String = "REGISTERED",
        isPurchase: Boolean = false,
        paymentMethod: String = ""
    ): FinanceEntrySummary {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val occurredOn = ClockSync.todayIso() // YYYY-MM-DD
        // A blank title falls back to the category, so the entry always has a non-empty title
        // whenever category is non-empty.
        val resolvedTitle = title.ifBlank { category }
        val clientOpId = newClientOpId()

        val body = buildJsonObject {
            put("clientOpId", clientOpId)
            put("category", category)
            put("amountCents", amountCents)
            put("type", type)
            put("status", status)
            put("isPurchase", isPurchase)
            put("paymentMethod", paymentMethod)
            put("title", resolvedTitle)
            // The day is pinned to midnight UTC of the ClockSync date, so a value of the form
            // YYYY-MM-DD goes out as YYYY-MM-DDT00:00:00.000Z.
            put("occurredOn", "${occurredOn}T00:00:00.000Z")
            put("note", note)
            // businessId goes only in the body. The direct send below adds no business header.
            put("businessId", businessId)
        }

        // The fallback summary has the id local-<clientOpId>, so the optimistic local record and
        // the queued body share the same operation id. The title and date are not copied into the
        // fallback.
        return offlineFallbackOrEnqueue(
            method = "POST",
            path = "/platform/erp/finance/entries",
            bodyJson = body.toString(),
            businessId = businessId,
            label = "Movimiento de caja (offline)",
            fallback = {
                FinanceEntrySummary(
                    id = "local-$clientOpId",
                    category = category,
                    note = note,
                    amountCents = amountCents,
                    type = type,
                    status = status,
                    isPurchase = isPurchase,
                    paymentMethod = paymentMethod,
                )
            },
        ) {
            // The direct send posts the same body as the queued text, together with the bearer
            // token and a JSON content type.
            val response = httpClient.post("$apiBaseUrl/platform/erp/finance/entries") {
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
            if (response.status.value !in 200..299) {
                throw ApiException(extractErrorMessage(response.body<String>()))
            }
            response.body<FinanceEntrySummary>()
        }
    }

    // Creates a table through the ERP platform API and returns its summary;
    // a non-2xx reply is turned into an ApiException with the server's message.
    suspend fun createTable(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        siteId: String?,
        tableName: String,
        capacity: Int,
        shape: String = "small",
        floorX: Float = 24f,
        floorY: Float = 32f,
        width: Int? = null,
        height: Int? = null,
        chairs: TableChairLayout? = null,
        zone: String = "B-1"
    ): TableSummary {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response: HttpResponse = httpClient.post("$normalizedBaseUrl/platform/erp/tables") {
            bearerAuth(accessToken)
            // A blank businessId leaves out both the header and linkedBusinessId in the body.
            if (businessId.isNotBlank()) header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    if (businessId.isNotBlank()) put("linkedBusinessId", businessId)
                    // A null siteId is left out. A blank one is still sent as an empty string.
                    siteId?.let { put("linkedSiteId", it) }
                    put("name", tableName)
                    put("capacity", capacity)
                    put("shape", shape)
                    put("floorX", floorX)
                    put("floorY", floorY)
                    width?.let { put("width", it) }
                    height?.let { put("height", it) }
                    // Chairs are sent as a nested object with top, bottom, left and right only
                    // when a layout is given.
                    chairs?.let {
                        put(
                            "chairs",
                            buildJsonObject {
                                put("top", it.top)
                                put("bottom", it.bottom)
                                put("left", it.left)
                                put("right", it.right)
                            }
                        )
                    }
                    // zone is always sent. Without an argument it is "B-1", the same as the shape,
                    // floorX and floorY defaults above.
                    put("zone", zone)
                }
            )
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        return response.body<TableSummary>()
    }

    // Sends a partial update for a table and returns its summary; throws ApiException on a non-2xx status.
    suspend fun updateTable(
        baseUrl: String,
        accessToken: String,
        tableId: String,
        businessId: String,
        updates: Map<String, Any?>,
    ): TableSummary {
        val response = httpClient.patch("${normalizeApiBaseUrl(baseUrl)}/platform/erp/tables/$tableId") {
            bearerAuth(accessToken)
            if (businessId.isNotBlank()) {
                header("x-teldarix-erp-business-id", businessId)
            }
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                // Values go through toJsonElement. linkedBusinessId is written after them, so it
                // overwrites an updates entry of the same name whenever businessId is not blank.
                updates.forEach { (key, value) -> put(key, toJsonElement(value)) }
                if (businessId.isNotBlank()) {
                    put("linkedBusinessId", businessId)
                }
            })
        }
        if (response.status.value !in 200..299) {
            val errorBody = response.body<String>()
            throw ApiException(extractErrorMessage(errorBody))
        }
        return response.body()
    }

    /** GET /platform/erp/tables: las mesas del negocio y su plano. */
    suspend fun getTables(baseUrl: String, accessToken: String, businessId: String): ErpTablesResponse {
        val response = httpClient.get("${normalizeApiBaseUrl(baseUrl)}/platform/erp/tables") {
            bearerAuth(accessToken)
            if (businessId.isNotBlank()) header("x-teldarix-erp-business-id", businessId)
        }
        val raw = response.body<String>()
        if (response.status.value !in 200..299) throw ApiException(extractErrorMessage(raw))
        // A strict decode through decodeApiBody, so a body that does not fit ErpTablesResponse
        // becomes ApiException.
        return decodeApiBody<ErpTablesResponse>(raw)
    }

    // Sends the given fields as a JSON object in a PATCH request; a non-2xx status raises ApiException.
    suspend fun updateBusiness(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        updates: Map<String, Any?>,
    ) {
        val url = normalizeApiBaseUrl(baseUrl)
        // businessId is placed in the path only. No business header is sent on this call.
        val response = httpClient.patch("$url/platform/erp/businesses/$businessId") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                updates.forEach { (key, value) ->
                    put(key, toJsonElement(value))
                }
            })
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

    suspend fun assignTableOrder(
        baseUrl: String,
        accessToken: String,
        tableId: String,
        orderId: String,
        businessId: String
    ): TableSummary {
        val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/tables/$tableId/assign") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("orderId", orderId)
                    // businessId travels only in the body here. No business header is sent.
                    put("businessId", businessId)
                }
            )
        }
        if (response.status.value in 200..299) {
            return response.body<TableSummary>()
        }
        throw ApiException(extractErrorMessage(response.body<String>()))
    }

    suspend fun closeTable(
        baseUrl: String,
        accessToken: String,
        tableId: String,
        businessId: String
    ): TableSummary {
        val body = buildJsonObject { put("businessId", businessId) }
        // The arguments are positional in the order method, path, body text, business id, label,
        // fallback, block. The fallback reports the table as AVAILABLE, with only its id set.
        return offlineFallbackOrEnqueue(
            "POST",
            "/platform/erp/tables/$tableId/close",
            body.toString(),
            businessId,
            "Cierre de mesa (offline)",
            {
                TableSummary(id = tableId, status = "AVAILABLE")
            },
            {
                val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/tables/$tableId/close") {
                    bearerAuth(accessToken)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                if (response.status.value in 200..299) {
                    response.body<TableSummary>()
                } else {
                    throw ApiException(extractErrorMessage(response.body<String>()))
                }
            }
        )
    }

    suspend fun saveFloorConfig(baseUrl: String, accessToken: String, businessId: String, floorConfig: FloorConfig): FloorConfig {
        val body = buildJsonObject {
            put("linkedBusinessId", businessId)
            // wallSegments falls back to floorConfig.walls when it is empty. Both lists are
            // written with the same eight fields.
            putJsonArray("wallSegments") {
                (floorConfig.wallSegments.ifEmpty { floorConfig.walls }).forEach { w ->
                    add(buildJsonObject {
                        put("id", w.id)
                        put("x1", w.x1)
                        put("y1", w.y1)
                        put("x2", w.x2)
                        put("y2", w.y2)
                        put("thickness", w.thickness)
                        put("material", w.material)
                        put("zone", w.zone)
                    })
                }
            }
            putJsonArray("stairSegments") {
                floorConfig.stairSegments.forEach { s ->
                    add(buildJsonObject {
                        put("id", s.id)
                        put("x1", s.x1)
                        put("y1", s.y1)
                        put("x2", s.x2)
                        put("y2", s.y2)
                        put("zone", s.zone)
                    })
                }
            }
            putJsonArray("doorSegments") {
                floorConfig.doorSegments.forEach { s ->
                    add(buildJsonObject {
                        put("id", s.id)
                        put("x1", s.x1)
                        put("y1", s.y1)
                        put("x2", s.x2)
                        put("y2", s.y2)
                        put("style", s.style)
                        put("swing", s.swing)
                        put("zone", s.zone)
                    })
                }
            }
            putJsonArray("receptionSegments") {
                floorConfig.receptionSegments.forEach { s ->
                    add(buildJsonObject {
                        put("id", s.id)
                        put("x1", s.x1)
                        put("y1", s.y1)
                        put("x2", s.x2)
                        put("y2", s.y2)
                        put("style", s.style)
                        put("zone", s.zone)
                    })
                }
            }
            putJsonArray("statusOverrides") {
                floorConfig.statusOverrides.forEach { o ->
                    add(buildJsonObject {
                        put("tableId", o.tableId)
                        put("customStatus", o.customStatus)
                        // A null label or color is sent as an empty string, not left out.
                        put("label", o.label.orEmpty())
                        put("color", o.color.orEmpty())
                    })
                }
            }
            putJsonArray("zones") {
                floorConfig.zones.forEach { add(JsonPrimitive(it)) }
            }
            putJsonArray("zoneAreas") {
                floorConfig.zoneAreas.forEach { z ->
                    add(buildJsonObject {
                        put("id", z.id)
                        put("name", z.name)
                        put("kind", z.kind)
                        put("x", z.x)
                        put("y", z.y)
                        put("width", z.width)
                        put("height", z.height)
                        put("rotation", z.rotation)
                    })
                }
            }
            putJsonArray("decorItems") {
                floorConfig.decorItems.forEach { d ->
                    add(buildJsonObject {
                        put("id", d.id)
                        put("type", d.type)
                        put("x", d.x)
                        put("y", d.y)
                        put("width", d.width)
                        put("height", d.height)
                        put("rotation", d.rotation)
                        put("label", d.label)
                    })
                }
            }
        }
        // The fallback returns the config that was passed in, so offline the caller keeps what it
        // tried to save. The arguments are positional, in the same order as closeTable.
        return offlineFallbackOrEnqueue("POST", "/platform/erp/tables/floor-config", body.toString(), businessId, "Mapa del salón (offline)", { floorConfig }) {
            // businessId goes both into the business header and into linkedBusinessId in the body.
            saveFloorConfig(baseUrl, accessToken, businessId, body)
        }
    }

    suspend fun emitSaleDocument(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        request: EmitSaleRequest
    ): EmitSaleResult {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val responseBody: HttpResponse = httpClient.post("$apiBaseUrl/platform/erp/dte/emit-sale-document") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The body is decoded whatever the status. A non-2xx reply whose JSON fits EmitSaleResult
        // is returned as that result, not thrown as an exception.
        val raw = responseBody.body<String>()
        // An unparseable body becomes a failed result carrying the HTTP status.
        return runCatching { apiJson.decodeFromString(EmitSaleResult.serializer(), raw) }
            .getOrDefault(
                EmitSaleResult(
                    ok = false,
                    message = "Respuesta invalida del servidor (${responseBody.status.value})"
                )
            )
    }

    suspend fun getSaleEmission(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        saleId: String
    ): SaleEmission? {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.get("$apiBaseUrl/platform/erp/dte/emission/$saleId") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }
        // Any non-2xx status, 404 included, gives null without logging. An unreadable body also
        // gives null.
        if (response.status.value !in 200..299) return null
        return runCatching { apiJson.decodeFromString(SaleEmission.serializer(), response.body<String>()) }
            .getOrNull()
    }

    /**
     * Voids a sale document.
     * Backend: POST /platform/erp/sales/:id/void
     * Returns the response fields, or an empty map when the body is not a JSON object.
     */
    suspend fun voidSaleDocument(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        saleId: String,
        reason: String = "",
        operatorName: String = "",
        customerName: String = "",
        customerRut: String = "",
        customerEmail: String = "",
    ): Map<String, Any?> {
        // VoidSaleRequest is built positionally below, in the order reason, customerName,
        // customerRut, customerEmail, operatorName, which is not this function's parameter order.
        // Keep both in step whenever either one changes.
        val url = normalizeApiBaseUrl(baseUrl) + "/platform/erp/sales/$saleId/void"
        val response = httpClient.post(url) {
            bearerAuth(accessToken)
            // The business header is only sent when an id is given
            businessId.takeIf { it.isNotBlank() }?.let { header("x-teldarix-erp-business-id", it) }
            contentType(ContentType.Application.Json)
            // Every field is trimmed, so whitespace-only input is sent as an empty string.
            setBody(VoidSaleRequest(reason.trim(), customerName.trim(), customerRut.trim(), customerEmail.trim(), operatorName.trim()))
        }
        if (!response.status.isSuccess()) throw ApiException(extractErrorMessage(response.body<String>()))
        return try {
            // Same flattening as createSaleInternal: values come back as text through
            // toJsonPrimitive, and a body that is not an object gives an empty map.
            Json.parseToJsonElement(response.body<String>()).jsonObject
                .mapValues { (_, v) -> toJsonPrimitive(v) }
        } catch (_: Exception) { emptyMap() }
    }

// Calls that create a sale on the ERP backend from the given lines and delete a table from a business.
  suspend fun createSale(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    documentType: String,
    customerName: String,
    customerRut: String,
    paymentMethod: String,
    salespersonName: String,
    taxRate: Double,
    lines: List<Map<String, Any?>>,
    clientSaleId: String = "",
  ): Map<String, Any?> {
    // Example: a line {"inventoryItemId":"a1","quantity":2} becomes refId a1, quantity 2.0, source
    // inventory and price 0. A quantity sent as the string "2" is not a Number and falls back to
    // 1.0.
    val normalizedUrl = normalizeApiBaseUrl(baseUrl)
    // Each raw line map becomes a typed sale line, with defaults for missing or mistyped fields.
    val saleLines =
      lines.map { line ->
        SaleLine(
          source = line["source"] as? String ?: "inventory",
          refId = line["refId"] as? String ?: line["inventoryItemId"] as? String ?: "",
          name = line["name"] as? String ?: "",
          quantity = (line["quantity"] as? Number)?.toDouble() ?: 1.0,
          unitPriceCents = (line["unitPriceCents"] as? Number)?.toLong() ?: 0L,
          unitLabel = line["unitLabel"] as? String,
          sku = line["sku"] as? String,
          category = line["category"] as? String,
          optionalIngredientIndexes =
            (line["optionalIngredientIndexes"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() }
              ?: emptyList(),
          extraIndexes =
            (line["extraIndexes"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList(),
          optionSummary = line["optionSummary"] as? String ?: "",
          lineTotalCents = (line["lineTotalCents"] as? Number)?.toLong(),
        )
      }
    // createSaleInternal normalizes the URL again, which leaves this base unchanged. businessId
    // goes into the header when not blank and always into linkedBusinessId. salespersonName
    // becomes attendedBy.
    return createSaleInternal(
      baseUrl = normalizedUrl,
      accessToken = accessToken,
      businessId = businessId,
      sale =
        SaleRequest(
          linkedBusinessId = businessId,
          documentType = documentType,
          customerName = customerName,
          customerRut = customerRut,
          paymentMethod = paymentMethod,
          attendedBy = salespersonName,
          taxRate = taxRate,
          lines = saleLines,
          clientSaleId = clientSaleId,
        ),
    )
  }

  suspend fun deleteTable(
    baseUrl: String,
    accessToken: String,
    tableId: String,
    businessId: String,
  ) {
    val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
    // A non-2xx status throws ApiException with the message from the body; success returns nothing.
    val response = httpClient.delete("$normalizedBaseUrl/platform/erp/tables/$tableId") {
      // The Authorization header is written by hand in the same "Bearer <token>" form that
      // bearerAuth produces, so the interceptor's token parsing applies unchanged.
      header(HttpHeaders.Authorization, "Bearer $accessToken")
      // The business header is always sent here, even with an empty id.
      header("x-teldarix-erp-business-id", businessId)
    }
    if (response.status.value !in 200..299) {
      throw ApiException(extractErrorMessage(response.body<String>()))
    }
  }

  /**
   * Sends an arbitrary method, path and JSON text, the same three values that the queued calls in
   * this object hand to offlineFallbackOrEnqueue. updateOrderStatus uses it for its direct send.
   */
  suspend fun apiMutation(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    method: String,
    path: String,
    bodyJson: String,
  ) {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val client = getHttpClient()
    val response = client.prepareRequest {
      url(apiBaseUrl + path)
      // A blank method means POST. Any other text is parsed by HttpMethod.parse.
      this.method = HttpMethod.parse(method.ifBlank { "POST" })
      bearerAuth(accessToken)
      if (businessId.isNotBlank()) header("x-teldarix-erp-business-id", businessId)
      // A blank body sends no payload. A non-blank one goes out as the raw JSON text, with no
      // reserialization.
      if (bodyJson.isNotBlank()) setBody(TextContent(bodyJson, ContentType.Application.Json))
    }.execute()

    if (response.status.value !in 200..299) {
      // A DELETE of something that is already gone counts as success.
      if (method.equals("DELETE", ignoreCase = true) && response.status.value == 404) return
      val err = response.body<String>()
      throw ApiException(extractErrorMessage(err))
    }
  }

  suspend fun createOrder(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    customerName: String,
    customerPhone: String,
    shippingAddress: String,
    notes: String,
    paymentMethod: String,
    items: List<OrderItemRequest>,
    linkedTableId: String? = null,
  ): OrderSummary {
    // The client id has the form local-<epoch millis>-<0..9998>. The same id goes into the body
    // and becomes the id of the local fallback order.
    val clientOrderId = "local-${System.currentTimeMillis()}-${(Math.random() * 9999).toInt()}"
    val body = buildJsonObject {
      put("clientOrderId", clientOrderId)
      put("linkedBusinessId", businessId)
      put("customerName", customerName)
      put("customerPhone", customerPhone)
      put("shippingAddress", shippingAddress)
      put("notes", notes)
      put("paymentMethod", paymentMethod)
      if (linkedTableId != null) put("linkedTableId", linkedTableId)
      put("items", buildJsonArray {
        for (item in items) {
          add(buildJsonObject {
            put("productName", item.productName)
            put("quantity", item.quantity)
            put("unitPriceCents", item.unitPriceCents)
            put("totalPriceCents", item.totalPriceCents)
            if (item.source != null) put("source", item.source)
            if (item.refId != null) put("refId", item.refId)
          })
        }
      })
    }

    return offlineFallbackOrEnqueue(
      "POST",
      "/platform/erp/orders",
      body.toString(),
      businessId,
      "Pedido KDS (offline)",
      {
        val localOrder = OrderSummary(
          id = clientOrderId,
          customerName = customerName,
          paymentMethod = paymentMethod,
          status = "PENDING",
        )
        // The fallback also registers the order in LocalPendingOrders, which updateOrderStatus
        // checks before contacting the server.
        LocalPendingOrders.add(localOrder)
        localOrder
      },
      {
        val response = getHttpClient().post(normalizeApiBaseUrl(baseUrl) + "/platform/erp/orders") {
          bearerAuth(accessToken)
          header("x-teldarix-erp-business-id", businessId)
          // The content type comes from the TextContent itself, so no separate contentType call is
          // needed.
          setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
        if (response.status.value !in 200..299) throw ApiException(extractErrorMessage(response.body<String>()))
        response.body<OrderSummary>()
      },
    )
  }

  suspend fun updateOrderStatus(baseUrl: String, accessToken: String, orderId: String, status: String) {
    // An order held in LocalPendingOrders, such as one created offline with a local- id, is
    // updated there and never reaches the server from this call.
    val localUpdated = LocalPendingOrders.updateStatus(orderId, status)
    if (localUpdated) return

    val body = buildJsonObject {
      put("orderId", orderId)
      put("status", status)
    }
    offlineFallbackOrEnqueue(
      "PATCH",
      "/platform/orders/status",
      body.toString(),
      "",
      "Estado de pedido (offline)",
      { Unit },
      {
        // Sent with an empty business id, so apiMutation adds no business header. The path lies
        // under /platform/orders, outside /platform/erp.
        apiMutation(baseUrl, accessToken, "", "PATCH", "/platform/orders/status", body.toString())
      },
    )
  }

    suspend fun updateMarketplaceOrderStatus(
        baseUrl: String,
        accessToken: String,
        orderId: String,
        status: String,
        reason: String? = null,
        reasonDetail: String? = null,
    ): String {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val body = buildJsonObject {
            put("status", status)
            // reason and reasonDetail are sent only when non-null. An empty string is still sent.
            reason?.let { put("reason", it) }
            reasonDetail?.let { put("reasonDetail", it) }
        }
        val response = httpClient.post("$apiBaseUrl/integrations/erp/orders/$orderId/marketplace-status") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        val statusCode = response.status.value
        if (statusCode !in 200..299) {
            val errorBody = response.body<String>()
            val message = extractErrorMessage(errorBody)
            throw ApiException(message)
        }

        val responseText = response.body<String>()
        val payload = apiJson.parseToJsonElement(responseText).jsonObject
        // Returns the status the server reports back, or an empty string when it is missing or
        // null. A 2xx body that is not a JSON object throws from jsonObject.
        return payload["status"]?.jsonPrimitive?.contentOrNull.orEmpty()
    }

    // Loads the Uber Eats stores linked to a business from its ERP integrations.
    suspend fun getUberEatsConnectedStores(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): List<UberEatsConnectedStore> {
        // Unlike most calls here, the business id goes in the path, and no business header is
        // sent.
        val response = httpClient.get("${normalizeApiBaseUrl(baseUrl)}/integrations/erp/businesses/${businessId}") {
            bearerAuth(accessToken)
        }
        val body = response.body<String>()
        if (!response.status.isSuccess()) throw ApiException(body.extractErrorMessage())
        val root = apiJson.parseToJsonElement(body) as? JsonObject
            ?: throw ApiException("Respuesta inválida al cargar las tiendas de Uber Eats.")
        // Each level of the reply is checked in turn: root object, integrations, uber_eats,
        // stores. The first one missing throws an ApiException that names it.
        val integrations = root["integrations"] as? JsonObject
            ?: throw ApiException("La respuesta no incluye las integraciones del negocio.")
        val uber = integrations["uber_eats"] as? JsonObject
            ?: throw ApiException("La respuesta no incluye la integración Uber Eats.")
        // Every store must be an object with a non-blank storeId, or the whole call throws. name
        // and status default to empty strings.
        return (uber["stores"] as? JsonArray)?.map { item ->
            val store = item as? JsonObject
                ?: throw ApiException("La respuesta contiene una tienda Uber Eats inválida.")
            val storeId = (store["storeId"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            if (storeId.isBlank()) {
                throw ApiException("La respuesta contiene una tienda Uber Eats sin identificador.")
            }
            UberEatsConnectedStore(
                storeId = storeId,
                name = (store["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                integrationStatus = (store["status"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            )
        }
            ?: throw ApiException("La respuesta no incluye las tiendas Uber Eats.")
    }

    /**
     * Estado operativo de la tienda en Uber Eats.
     * Backend: GET /integrations/erp/businesses/{businessId}/uber-eats/stores/{storeId}/status
     */
    suspend fun getUberEatsStoreOperationalStatus(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        storeId: String,
    ): UberEatsStoreOperationalStatus {
        val url = normalizeApiBaseUrl(baseUrl) +
            "/integrations/erp/businesses/$businessId/uber-eats/stores/$storeId/status"

        val response: HttpResponse = httpClient.get {
            url(url)
            bearerAuth(accessToken)
        }

        val body = response.body<String>()
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(body))
        }

        val root = apiJson.parseToJsonElement(body) as? JsonObject
            ?: throw ApiException("Respuesta inválida al consultar el estado de Uber Eats.")
        val status = root["status"] as? JsonObject
            ?: throw ApiException("La respuesta no incluye el estado operativo de la tienda.")
        // "store_status" is only consulted when "status" is not a primitive
        val operationalStatus = (status["status"] as? JsonPrimitive ?: status["store_status"] as? JsonPrimitive)
            ?.contentOrNull
            ?: ""
        // A blank or missing status throws instead of returning an empty state. offline_reason is
        // optional and defaults to an empty string.
        if (operationalStatus.isBlank()) {
            throw ApiException("Uber Eats no devolvió el estado operativo de la tienda.")
        }
        return UberEatsStoreOperationalStatus(
            status = operationalStatus,
            offlineReason = (status["offline_reason"] as? JsonPrimitive ?: status["offlineReason"] as? JsonPrimitive)
                ?.contentOrNull
                ?: "",
        )
    }

    /**
     * A trimmed, non-blank explicit id wins. Otherwise the navigation state's business id is used,
     * and with neither, no header is added. Example: "  " with a navigation businessId of "b7"
     * gives the header value b7.
     */
    private fun sessionAuthHeaders(businessId: String? = null): Map<String, String> {
        val tenantId = businessId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: SessionManager.getNavigationState()?.businessId?.takeIf { it.isNotEmpty() }
        return if (tenantId != null) mapOf(BusinessIdHeader to tenantId) else emptyMap()
    }

    /**
     * A null products value gives an empty list. Decode errors propagate to the caller as
     * serialization exceptions.
     */
    private fun decodeProducts(raw: String): List<PreparedProductSummary> =
        ErpJson.decodeFromString<ErpProductsResponse>(raw).products ?: emptyList()

    suspend fun updateUberEatsStoreOperationalStatus(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        storeId: String,
        requestedStatus: UberEatsRequestedStoreStatus,
    ) {
        val url = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.post("$url/integrations/erp/businesses/$businessId/uber-eats/stores/$storeId/status") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                // The enum constant's name is sent as the requested status.
                put("status", requestedStatus.name)
                if (requestedStatus == UberEatsRequestedStoreStatus.OFFLINE) {
                    // An OFFLINE request carries is_offline_until, one hour (3600 s) from now as
                    // an ISO-8601 instant, plus a fixed reason text. An ONLINE request sends the
                    // status alone.
                    put("is_offline_until", Instant.now().plusSeconds(60 * 60).toString())
                    put("reason", "Pausado temporalmente desde Teldarix ERP")
                }
            })
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body()))
        }
    }

    suspend fun fetchOrders(
        baseUrl: String,
        accessToken: String,
        businessId: String? = null,
        limit: Int? = null,
    ): ErpOrdersResponse? {
        // doFetch returns the raw body. cachedRead receives the cache key, a decoder and this
        // fetcher.
        val doFetch = suspend {
            val url = normalizeApiBaseUrl(baseUrl)
            // limit is appended here without clamping, unlike the internal fetchOrders overload,
            // which clamps to 1..1000. The path is kds-orders, not orders.
            val response = httpClient.get("$url/platform/erp/kds-orders${if (limit != null) "?limit=$limit" else ""}") {
                bearerAuth(accessToken)
                sessionAuthHeaders(businessId).forEach { (key, value) -> header(key, value) }
            }
            if (response.status.value !in 200..299) {
                val raw = response.body<String>()
                throw ApiException(extractErrorMessage(raw) ?: "No se pudieron obtener pedidos ERP (${response.status.value})")
            }
            response.body<String>()
        }

        // The decoder uses ErpJson, the same instance as apiJson, so unknown keys in the KDS reply
        // are ignored.
        return cachedRead("kds-orders", { raw -> ErpJson.decodeFromString<ErpOrdersResponse>(raw) }, doFetch)
    }

    suspend fun getProducts(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): List<PreparedProductSummary>? {
        // Same pattern as the KDS read: a raw fetcher handed to cachedRead under the key products.
        val doFetch = suspend {
            val url = normalizeApiBaseUrl(baseUrl)
            val response = httpClient.get("$url/platform/erp/products") {
                bearerAuth(accessToken)
                sessionAuthHeaders(businessId).forEach { (key, value) -> header(key, value) }
            }
            if (response.status.value !in 200..299) {
                val raw = response.body<String>()
                throw ApiException(extractErrorMessage(raw) ?: "No se pudieron obtener productos ERP (${response.status.value})")
            }
            response.body<String>()
        }

        return cachedRead("products", { raw -> decodeProducts(raw) }, doFetch)
    }

    suspend fun createProduct(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        name: String,
        category: String,
        salePriceCents: Long,
        saleUnit: String,
        yieldAmount: Int,
        prepTimeMinutes: Int,
        description: String,
        status: String = "ACTIVE",
        tags: List<String> = emptyList(),
        ingredients: List<Map<String, Any>>,
        extras: List<Map<String, Any>>,
    ): List<PreparedProductSummary>? {
        val clientOpId = newClientOpId()
        val body = buildJsonObject {
            put("clientOpId", clientOpId)
            put("name", name)
            put("category", category)
            put("salePriceCents", salePriceCents)
            put("saleUnit", saleUnit)
            put("yieldAmount", yieldAmount)
            put("prepTimeMinutes", prepTimeMinutes)
            put("description", description)
            put("status", status)
            putJsonArray("tags") { tags.forEach { add(it) } }
            // Ingredient and extra values are converted by type. Numbers go out as doubles, so an
            // Int 3 becomes 3.0, and any other non-primitive goes out as its toString text. Nested
            // lists are therefore not sent as arrays here, unlike updateProduct.
            putJsonArray("ingredients") {
                ingredients.forEach { ing ->
                    add(buildJsonObject { ing.forEach { (k, v) -> when (v) {
                        is String -> put(k, v)
                        is Number -> put(k, v.toDouble())
                        is Boolean -> put(k, v)
                        else -> put(k, v.toString())
                    }}})
                }
            }
            putJsonArray("extras") {
                extras.forEach { ext ->
                    add(buildJsonObject { ext.forEach { (k, v) -> when (v) {
                        is String -> put(k, v)
                        is Number -> put(k, v.toDouble())
                        is Boolean -> put(k, v)
                        else -> put(k, v.toString())
                    }}})
                }
            }
        }

        // Sin conexion la operacion se encola y se devuelve una lista vacia.
        return offlineFallbackOrEnqueue(
            "POST",
            "/platform/erp/products",
            body.toString(),
            businessId,
            "Producto preparado (offline)",
            { emptyList() },
        ) {
            val url = normalizeApiBaseUrl(baseUrl)
            val resp = httpClient.post("$url/platform/erp/products") {
                bearerAuth(accessToken)
                sessionAuthHeaders(businessId).forEach { (k, v) -> header(k, v) }
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            if (resp.status.value !in 200..299) {
                throw ApiException(extractErrorMessage(resp.body()) ?: "Error al crear producto")
            }
            // A successful reply is decoded as the products envelope, so the caller gets the whole
            // product list and not only the new product.
            decodeProducts(resp.body<String>())
        }
    }

    // ── Editar / Eliminar productos ──────────────────────────────────────────

    suspend fun updateProduct(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        productId: String,
        updates: Map<String, Any?>,
    ): List<PreparedProductSummary> {
        // El productId va dentro del body; los números se envían como Double.
        val body = buildJsonObject {
            put("productId", productId)
            // Each entry is written after productId, so an updates key named "productId" replaces
            // it. Numbers go out as Double (an Int 5 becomes 5.0); lists and maps (ingredients,
            // extras) go out as JSON.
            updates.forEach { (k, v) ->
                when (v) {
                    is String -> put(k, v)
                    is Number -> put(k, v.toDouble())
                    is Boolean -> put(k, v)
                    else -> put(k, toJsonElement(v))
                }
            }
        }
        // The queued text and the direct send use the same JsonObject, so both carry identical
        // fields.
        val payload = body.toString()
        return offlineFallbackOrEnqueue(
            "PATCH", "/platform/erp/products", payload,
            businessId, "Editar producto (offline)",
            { emptyList() },
        ) { updateProductRemote(baseUrl, accessToken, businessId, body) }
    }

    /**
     * The body text is empty. The fallback returns an empty list, and the direct send goes through
     * deleteProductRequest.
     */
    suspend fun deleteProduct(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        productId: String,
    ): List<PreparedProductSummary> =
        offlineFallbackOrEnqueue(
            "DELETE", "/platform/erp/products/$productId", "",
            businessId, "Eliminar producto (offline)",
            { emptyList() },
        ) { deleteProductRequest(baseUrl, productId, accessToken, businessId) }

    suspend fun produceProduct(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        productId: String,
        batches: Int = 1,
    ): List<PreparedProductSummary> {
        val clientOpId = newClientOpId()
        val body = buildJsonObject {
            put("clientOpId", clientOpId)
            put("productId", productId)
            // batches defaults to 1 and is sent as given, with no range check.
            put("batches", batches)
        }
        return offlineFallbackOrEnqueue(
            "POST", "/platform/erp/products/produce", body.toString(),
            businessId, "Producción (offline)",
            { emptyList() },
        ) { fetchProducedProducts(baseUrl, accessToken, businessId, body) }
    }

    // ── Promociones ──────────────────────────────────────────────────────────

    private fun localPromotion(id: String, payload: Map<String, Any?>) = PromotionSummary(
        id = id,
        name = payload["name"] as? String ?: "",
        description = payload["description"] as? String ?: "",
        type = payload["type"] as? String ?: "PERCENT",
        valueCents = (payload["valueCents"] as? Number)?.toLong() ?: 0,
        percentOff = (payload["percentOff"] as? Number)?.toDouble() ?: 0.0,
        startDate = payload["startDate"] as? String ?: "",
        endDate = payload["endDate"] as? String ?: "",
        isActive = payload["isActive"] as? Boolean ?: true,
    )

    /**
     * Every field is always present with a default, such as type PERCENT, amounts 0 and isActive
     * true. An update through updatePromotion therefore sends all fields, not only those present
     * in payload.
     */
    private fun promotionBody(payload: Map<String, Any?>) = buildJsonObject {
        put("name", payload["name"] as? String ?: "")
        put("description", payload["description"] as? String ?: "")
        put("type", payload["type"] as? String ?: "PERCENT")
        put("valueCents", (payload["valueCents"] as? Number)?.toLong() ?: 0L)
        put("percentOff", (payload["percentOff"] as? Number)?.toDouble() ?: 0.0)
        // Entries that are not maps are skipped. method and type are turned into text with
        // toString, and missing amounts become 0.
        put("paymentMethodDiscounts", buildJsonArray {
            (payload["paymentMethodDiscounts"] as? List<*>)?.forEach { entry ->
                val item = entry as? Map<*, *> ?: return@forEach
                add(buildJsonObject {
                    put("method", item["method"]?.toString() ?: "")
                    put("type", item["type"]?.toString() ?: "FIXED")
                    put("valueCents", (item["valueCents"] as? Number)?.toLong() ?: 0L)
                    put("percentOff", (item["percentOff"] as? Number)?.toDouble() ?: 0.0)
                })
            }
        })
        // Compra X / Lleva Y
        put("buyQty", (payload["buyQty"] as? Number)?.toInt() ?: 0)
        put("getQty", (payload["getQty"] as? Number)?.toInt() ?: 0)
        // Precio por cantidad (pack)
        put("bundleSize", (payload["bundleSize"] as? Number)?.toInt() ?: 0)
        put("bundlePriceCents", (payload["bundlePriceCents"] as? Number)?.toLong() ?: 0L)
        // Compra mínima
        put("minPurchaseCents", (payload["minPurchaseCents"] as? Number)?.toLong() ?: 0L)
        put("applicableProducts", buildJsonArray {
            (payload["applicableProducts"] as? List<*>)?.forEach { entry ->
                val item = entry as? Map<*, *> ?: return@forEach
                add(buildJsonObject {
                    put("id", item["id"]?.toString() ?: "")
                    put("name", item["name"]?.toString() ?: "")
                })
            }
        })
        put("applicableCategories", buildJsonArray {
            (payload["applicableCategories"] as? List<*>)?.forEach { add(it.toString()) }
        })
        put("startDate", payload["startDate"] as? String ?: "")
        put("endDate", payload["endDate"] as? String ?: "")
        put("isActive", payload["isActive"] as? Boolean ?: true)
        put("maxUses", (payload["maxUses"] as? Number)?.toInt() ?: 0)
    }

    /**
     * Reads go through the "promotions" cache entry, with parsePromotions as the other source.
     */
    suspend fun getPromotions(baseUrl: String, accessToken: String, businessId: String): List<PromotionSummary> =
        cachedRead("promotions", ::parsePromotions) {
            // On a cache miss or refresh, the fetch goes through fetchPromotions. The text it
            // returns is decoded by parsePromotions, which throws ApiException on unreadable JSON.
            fetchPromotions(baseUrl, accessToken, businessId)
        }

    suspend fun createPromotion(baseUrl: String, accessToken: String, businessId: String, payload: Map<String, Any?>): PromotionSummary {
        val clientOpId = newClientOpId()
        // clientOpId is merged into the promotion fields. The fallback id uses the current millis,
        // not the clientOpId.
        val body = JsonObject(promotionBody(payload) + ("clientOpId" to JsonPrimitive(clientOpId)))
        return offlineFallbackOrEnqueue(
            "POST", "/platform/erp/promotions", body.toString(),
            businessId, "Promoción (offline)",
            { localPromotion("local-${System.currentTimeMillis()}", payload) },
        ) { createPromotionRemote(baseUrl, accessToken, businessId, body) }
    }

    suspend fun updatePromotion(baseUrl: String, accessToken: String, businessId: String, promotionId: String, payload: Map<String, Any?>): PromotionSummary {
        // No clientOpId is added here. The fallback keeps the real promotionId together with the
        // new payload values.
        val body = promotionBody(payload)
        return offlineFallbackOrEnqueue(
            "PATCH", "/platform/erp/promotions/$promotionId", body.toString(),
            businessId, "Editar promoción (offline)",
            { localPromotion(promotionId, payload) },
        ) { patchPromotion(baseUrl, promotionId, accessToken, businessId, body) }
    }

    suspend fun deletePromotion(baseUrl: String, accessToken: String, businessId: String, promotionId: String) {
        // The fallback returns nothing, so a queued delete and a sent one look the same to the
        // caller.
        offlineFallbackOrEnqueue(
            "DELETE", "/platform/erp/promotions/$promotionId", "",
            businessId, "Eliminar promoción (offline)",
            { },
        ) { deletePromotionRequest(baseUrl, promotionId, accessToken, businessId) }
    }

    // ── Combos ───────────────────────────────────────────────────────────────

    suspend fun getCombos(baseUrl: String, accessToken: String, businessId: String): List<ComboSummary> =
        cachedRead("combos", ::parseCombos) {
            // A remote failure throws ApiException from getCombosRemote, and cachedRead decides
            // whether a cached body is used instead.
            getCombosRemote(baseUrl, accessToken, businessId)
        }

/**
 * Requests that create, update and delete combos. Each builds its JSON body
 * and goes through the offline fallback / queue.
 */
    suspend fun createCombo(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        name: String,
        description: String,
        kind: String,
        priceCents: Long,
        items: List<Map<String, Any?>>,
        isActive: Boolean = true,
    ): ComboSummary {
        // Item maps are read with defaults: source prepared, quantity 1.0, unit unidad and price
        // 0. Values of the wrong type fall back to these defaults.
        val clientOpId = newClientOpId()
        val body = buildJsonObject {
            put("clientOpId", clientOpId)
            put("name", name)
            put("description", description)
            put("kind", kind)
            put("priceCents", priceCents)
            put("isActive", isActive)
            put(
                "items",
                buildJsonArray {
                    items.forEach { item ->
                        add(
                            buildJsonObject {
                                put("source", item["source"] as? String ?: "prepared")
                                put("refId", item["refId"] as? String ?: "")
                                put("name", item["name"] as? String ?: "")
                                put("quantity", (item["quantity"] as? Number)?.toDouble() ?: 1.0)
                                put("unitLabel", item["unitLabel"] as? String ?: "unidad")
                                put("unitPriceCents", (item["unitPriceCents"] as? Number)?.toLong() ?: 0L)
                            },
                        )
                    }
                },
            )
        }
        // The fallback rebuilds the items with the same defaults as the body and gives the combo
        // the id local-<epoch millis>, not the clientOpId.
        return offlineFallbackOrEnqueue(
            method = "POST",
            path = "/platform/erp/combos",
            bodyJson = body.toString(),
            businessId = businessId,
            label = "Combo (offline)",
            fallback = {
                val itemsLocal = items.map {
                    ComboItemSummary(
                        source = it["source"] as? String ?: "prepared",
                        refId = it["refId"] as? String ?: "",
                        name = it["name"] as? String ?: "",
                        quantity = (it["quantity"] as? Number)?.toDouble() ?: 1.0,
                        unitLabel = it["unitLabel"] as? String ?: "unidad",
                        unitPriceCents = (it["unitPriceCents"] as? Number)?.toLong() ?: 0L,
                    )
                }
                ComboSummary(
                    id = "local-${System.currentTimeMillis()}",
                    name = name, description = description, kind = kind,
                    priceCents = priceCents, items = itemsLocal, isActive = isActive,
                )
            },
        ) {
            createComboRequest(baseUrl, accessToken, businessId, body)
        }
    }

    suspend fun updateCombo(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        comboId: String,
        name: String,
        description: String,
        kind: String,
        priceCents: Long,
        items: List<Map<String, Any?>>,
        isActive: Boolean = true,
    ): ComboSummary {
        // Unlike createCombo, no clientOpId is added. The items use the same defaults.
        val body = buildJsonObject {
            put("name", name)
            put("description", description)
            put("kind", kind)
            put("priceCents", priceCents)
            put("isActive", isActive)
            put(
                "items",
                buildJsonArray {
                    items.forEach { item ->
                        add(
                            buildJsonObject {
                                put("source", item["source"] as? String ?: "prepared")
                                put("refId", item["refId"] as? String ?: "")
                                put("name", item["name"] as? String ?: "")
                                put("quantity", (item["quantity"] as? Number)?.toDouble() ?: 1.0)
                                put("unitLabel", item["unitLabel"] as? String ?: "unidad")
                                put("unitPriceCents", (item["unitPriceCents"] as? Number)?.toLong() ?: 0L)
                            },
                        )
                    }
                },
            )
        }
        // The fallback keeps the real comboId and is built positionally, in the order id, name,
        // description, kind, price, items, isActive.
        return offlineFallbackOrEnqueue(
            method = "PATCH",
            path = "/platform/erp/combos/$comboId",
            bodyJson = body.toString(),
            businessId = businessId,
            label = "Editar combo (offline)",
            fallback = {
                val itemsLocal = items.map {
                    ComboItemSummary(
                        source = it["source"] as? String ?: "prepared",
                        refId = it["refId"] as? String ?: "",
                        name = it["name"] as? String ?: "",
                        quantity = (it["quantity"] as? Number)?.toDouble() ?: 1.0,
                        unitLabel = it["unitLabel"] as? String ?: "unidad",
                        unitPriceCents = (it["unitPriceCents"] as? Number)?.toLong() ?: 0L,
                    )
                }
                ComboSummary(comboId, name, description, kind, priceCents, itemsLocal, isActive)
            },
        ) {
            updateComboRemote(baseUrl, comboId, accessToken, businessId, body)
        }
    }

    suspend fun deleteCombo(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        comboId: String,
    ): Unit = offlineFallbackOrEnqueue(
        method = "DELETE",
        path = "/platform/erp/combos/$comboId",
        bodyJson = "",
        businessId = businessId,
        label = "Eliminar combo (offline)",
        fallback = { },
    ) {
        deleteComboRemote(baseUrl, comboId, accessToken, businessId)
    }

    // Loads the sticker profiles and falls back to the cached copy when the failure is an offline one.
    suspend fun loadStickerProfiles(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): List<StickerProfileData> {
        // Strict list decode. A failure becomes ApiException, which the catch below rethrows,
        // because a decode error does not count as offline.
        fun decode(raw: String): List<StickerProfileData> {
            val parsed =
                runCatching {
                    apiJson.decodeFromString(ListSerializer(StickerProfileData.serializer()), raw)
                }
            return parsed.getOrElse { parseError ->
                throw ApiException(parseError.message ?: "No pudimos leer la respuesta del servidor.")
            }
        }

        return try {
            val endpoint = normalizeApiBaseUrl(baseUrl)
            val response: HttpResponse =
                httpClient.get("$endpoint/platform/erp/sticker-profiles") {
                    bearerAuth(accessToken)
                    header("x-teldarix-erp-business-id", businessId)
                }
            // A non-2xx status returns an empty list without throwing or touching the cache.
            when (response.status.value) {
                in 200..299 -> {
                    val rawText = response.body<String>()
                    // The raw body is cached only after it parses, so a body that fails to decode
                    // leaves the cached copy as it was.
                    decode(rawText).also { ReadCache.save("sticker-profiles", rawText) }
                }
                else -> emptyList()
            }
        } catch (throwable: Throwable) {
            // Only failures judged offline fall back. Every other failure propagates unchanged,
            // ApiException included.
            if (!throwable.isOfflineFailure()) {
                throw throwable
            }
            val cachedRaw = ReadCache.load("sticker-profiles") ?: return emptyList()
            // With no cached body the result is empty. A cached body that no longer decodes also
            // gives an empty list instead of throwing.
            runCatching { decode(cachedRaw) }.getOrDefault(emptyList())
        }
    }

// Sticker profile requests of the ErpApi object: each one builds an HTTP request,
// sends it and decodes or reports the reply.
    suspend fun saveStickerProfile(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        profile: StickerProfileData,
    ): StickerProfileData {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = getHttpClient().post("$apiBaseUrl/platform/erp/sticker-profiles") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            header("x-teldarix-erp-business-id", businessId)
            // profile is serialized through ContentNegotiation with apiJson, so null properties
            // are left out of the body.
            setBody(profile)
        }
        val raw = response.body<String>()
        // Any status outside 2xx carries an error payload instead of a profile.
        if (response.status.value !in 200..299) throw ApiException(raw.extractErrorMessage())
        return runCatching { apiJson.decodeFromString<StickerProfileData>(raw) }
            .getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }
    }

    suspend fun deleteStickerProfile(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        profileId: String,
    ) {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = getHttpClient().delete("$apiBaseUrl/platform/erp/sticker-profiles/$profileId") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

  suspend fun lookupBarcode(baseUrl: String, accessToken: String, businessId: String, barcode: String): InventoryItemSummary? {
    val apiBase =
      normalizeApiBaseUrl(baseUrl)

    // The barcode is URL-encoded into the query parameter. A JSON content type is set even though
    // the GET carries no body.
    val response = httpClient.get("$apiBase/platform/product-catalog/search?query=${barcode.encodeURLParameter()}") {
      bearerAuth(accessToken)
      if (businessId.isNotBlank()) header("x-teldarix-erp-business-id", businessId)
      contentType(ContentType.Application.Json)
    }

    // A non-2xx status gives null without logging, the same result as "not found".
    if (response.status.value !in 200..299) return null

    return runCatching<InventoryItemSummary?> {
      val root = apiJson.parseToJsonElement(response.body<String>()).jsonObject
      // These returns leave lookupBarcode itself, because runCatching is inline. A missing or
      // empty results array gives null.
      val results = root["results"]?.jsonArray ?: return null
      if (results.isEmpty()) return null
      val item = results[0].jsonObject
      // Only the first result is used. normalizedBarcode falls back to the result's barcode and
      // then to the queried one, and barcode falls back to the queried one.
      InventoryItemSummary(
        id = item["id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        name = item["name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        brand = item["brand"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        category = item["category"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        imageUrl = item["imageUrl"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        localImagePath = item["localImagePath"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        normalizedBarcode = item["normalizedBarcode"]?.jsonPrimitive?.contentOrNull ?: item["barcode"]?.jsonPrimitive?.contentOrNull ?: barcode,
        barcode = item["barcode"]?.jsonPrimitive?.contentOrNull ?: barcode,
      )
    }.getOrElse {
      null
    }
  }

  suspend fun saveProductCatalogItem(
    baseUrl: String,
    accessToken: String,
    barcode: String,
    name: String,
    brand: String,
    category: String,
    description: String,
    imageUrl: String,
    source: String,
  ) {
    val apiBase =
      normalizeApiBaseUrl(baseUrl)
    // The response is not read. Optional fields are left out when blank, while barcode, name and
    // source are always sent.
    httpClient.post("$apiBase/platform/product-catalog/save") {
      bearerAuth(accessToken)
      contentType(ContentType.Application.Json)
      setBody(
        buildJsonObject {
          put("barcode", barcode)
          put("name", name)
          if (brand.isNotBlank()) put("brand", brand)
          if (category.isNotBlank()) put("category", category)
          if (description.isNotBlank()) put("description", description)
          if (imageUrl.isNotBlank()) put("imageUrl", imageUrl)
          put("source", source)
        },
      )
    }
  }

    // Looks up a barcode in the Open Food Facts database; null when the product is not found.
    suspend fun lookupOpenFoodFactsDirect(barcode: String): InventoryItemSummary? {
        // -Dteldarix.openfoodfacts.url points the lookup at another server (the stand-in in stubs/).
        val openFoodFacts = System.getProperty("teldarix.openfoodfacts.url")?.trimEnd('/') ?: "https://world.openfoodfacts.org"
        // No bearer token is set on this request. The host comes from the system property when it
        // is set, with trailing slashes removed, and otherwise from the public Open Food Facts
        // server.
        val response = httpClient.get("$openFoodFacts/api/v2/product/$barcode.json")
        if (response.status.value !in 200..299) return null

        // A non-JSON body, or a body without a product object, gives null.
        val json = runCatching { apiJson.parseToJsonElement(response.body<String>()) }.getOrNull() ?: return null
        val product = json.jsonObject["product"]?.jsonObject ?: return null
        // image_url is preferred, then image_front_url, then an empty string.
        val imageUrl = product["image_url"]?.jsonPrimitive?.contentOrNull
            ?: product["image_front_url"]?.jsonPrimitive?.contentOrNull
            ?: ""
        // The first category tag is used, with its en: prefix removed, so en:beverages becomes
        // beverages.
        val category = product["categories_tags"]?.jsonArray?.firstOrNull()
            ?.jsonPrimitive?.contentOrNull
            ?.removePrefix("en:")
            ?: ""
        val name = product["product_name"]?.jsonPrimitive?.contentOrNull ?: ""
        // Only the first brand of a comma list is kept, trimmed, so "A, B" gives "A".
        val brand = product["brands"]?.jsonPrimitive?.contentOrNull?.substringBefore(',')?.trim().orEmpty()

        return InventoryItemSummary(
            name = name,
            brand = brand,
            category = category,
            barcode = barcode,
            imageUrl = imageUrl
        )
    }

    // region Public API — Inventory Items
    suspend fun createInventoryItem(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        name: String,
        barcode: String,
        sku: String,
        category: String,
        subcategory: String,
        brand: String,
        description: String,
        priceCents: Long,
        costCents: Long,
        wholesalePriceCents: Long,
        wholesaleMinQty: Int,
        stock: Double,
        minimumStock: Double,
        unit: String,
        inventoryKind: String,
        contentUnit: String,
        contentPerUnit: Double,
        unitsPerPack: Int,
        packsPerCase: Int,
        allowsLooseFraction: Boolean,
        isWeighted: Boolean,
        weightUnit: String,
        packages: List<PackagePresentation>,
        linkedInventoryItemId: String,
        linkedItemQuantity: Double,
        clientOpId: String,
    ): InventoryItemSummary {
        // A clientOpId given by the caller is kept. A blank one is replaced with a freshly
        // generated id.
        val effectiveClientOpId = clientOpId.ifBlank { newClientOpId() }
        val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/inventory/items") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            header("x-teldarix-erp-business-id", businessId)
            setBody(
                buildJsonObject {
                    put("clientOpId", effectiveClientOpId)
                    put("businessId", businessId)
                    put("name", name)
                    put("barcode", barcode)
                    put("sku", sku)
                    put("category", category)
                    put("subcategory", subcategory)
                    put("brand", brand)
                    put("description", description)
                    put("priceCents", priceCents)
                    put("costCents", costCents)
                    put("wholesalePriceCents", wholesalePriceCents)
                    put("wholesaleMinQty", wholesaleMinQty)
                    // The stock argument is sent as initialStock.
                    put("initialStock", stock)
                    put("minimumStock", minimumStock)
                    put("unit", unit)
                    put("inventoryKind", inventoryKind)
                    put("contentUnit", contentUnit)
                    put("contentPerUnit", contentPerUnit)
                    put("unitsPerPack", unitsPerPack)
                    put("packsPerCase", packsPerCase)
                    put("allowsLooseFraction", allowsLooseFraction)
                    put("isWeighted", isWeighted)
                    put("weightUnit", weightUnit)
                    put("packages", packagePresentationsJson(packages))
                    put("linkedInventoryItemId", linkedInventoryItemId)
                    put("linkedItemQuantity", linkedItemQuantity)
                },
            )
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        val parsed = apiJson.parseToJsonElement(response.body<String>())
        val responseObject = parsed.jsonObject
        // A missing items array is treated as empty, which sends the search straight to the
        // fallbacks below.
        val items = responseObject["items"]?.jsonArray.orEmpty()
        // Prefer the returned item matching by barcode, SKU, or name and category;
        // otherwise fall back to the first item, then to the whole response.
        val matchedItem = items.firstOrNull { entry ->
            val item = entry.jsonObject
            // Barcode and SKU can only match when the caller gave non-blank values. Name and
            // category must both match exactly.
            val barcodeMatches = barcode.isNotBlank() && item["barcode"]?.jsonPrimitive?.contentOrNull.orEmpty() == barcode
            val skuMatches = sku.isNotBlank() && item["sku"]?.jsonPrimitive?.contentOrNull.orEmpty() == sku
            val nameMatches = item["name"]?.jsonPrimitive?.contentOrNull.orEmpty() == name &&
                item["category"]?.jsonPrimitive?.contentOrNull.orEmpty() == category
            barcodeMatches || skuMatches || nameMatches
        } ?: responseObject["items"]?.jsonArray?.firstOrNull() ?: parsed
        // The fallback order is the matched item, then the first item, then the whole response
        // decoded as the item itself. Example: items [{barcode:"X"},{barcode:"Y"}] with barcode Y
        // picks the second.
        return apiJson.decodeFromString(InventoryItemSummary.serializer(), matchedItem.toString())
    }

  // Posts a catalog item to the product-catalog save endpoint and returns the saved summary;
  // a non-2xx response is turned into an ApiException carrying the server's error message.
  suspend fun saveCatalogItem(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    item: Map<String, Any?>,
  ): InventoryItemSummary {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.post("${apiBaseUrl}/platform/product-catalog/save") {
      bearerAuth(accessToken)
      contentType(ContentType.Application.Json)
      // Each map entry is converted with toJsonElement. No business header is sent; the businessId
      // parameter plays no part in the request.
      setBody(buildJsonObject { for ((k, v) in item) put(k, toJsonElement(v)) })
    }
    if (response.status.value !in 200..299) throw ApiException(extractErrorMessage(response.body<String>()))
    return response.body<InventoryItemSummary>()
  }

    suspend fun uploadProductImage(
        baseUrl: String,
        accessToken: String,
        imageData: String,
        itemId: String? = null,
        barcode: String? = null,
        sku: String? = null,
        businessId: String? = null,
        name: String? = null,
        brand: String? = null,
        category: String? = null
    ): UploadImageResult {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.post("$apiBaseUrl/platform/erp/inventory/upload-product-image") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // Optional fields are only sent when they are set
            setBody(buildJsonObject {
                // imageData is always sent. Every optional field is sent only when non-null, so an
                // empty string is still sent.
                put("imageData", imageData)
                itemId?.let { put("itemId", it) }
                barcode?.let { put("barcode", it) }
                sku?.let { put("sku", it) }
                businessId?.let { put("businessId", it) }
                name?.let { put("name", it) }
                brand?.let { put("brand", it) }
                category?.let { put("category", it) }
            })
        }
        if (response.status.value in 200..299) {
            return response.body<UploadImageResult>()
        }
        throw ApiException(extractErrorMessage(response.body<String>()))
    }

    suspend fun generateInventoryBarcode(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        excludeItemId: String? = null,
        excludeBarcodes: List<String> = emptyList()
    ): String {
        val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/inventory/generate-barcode") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            header("x-teldarix-erp-business-id", businessId)
            setBody(buildJsonObject {
                put("businessId", businessId)
                if (!excludeItemId.isNullOrBlank()) {
                    put("excludeItemId", excludeItemId)
                }
                // Entries are trimmed and blanks dropped, so [" 123 ", "", "456"] becomes
                // ["123","456"]. When nothing remains, the field is left out.
                val excluded = excludeBarcodes
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                if (excluded.isNotEmpty()) {
                    put(
                        "excludeBarcodes",
                        buildJsonArray {
                            excluded.forEach { add(it) }
                        }
                    )
                }
            })
        }
        val body = response.body<String>()
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(body))
        }
        val json = apiJson.parseToJsonElement(body).jsonObject
        // A missing or null barcode field gives an empty string instead of an error.
        return json["barcode"]?.jsonPrimitive?.contentOrNull.orEmpty()
    }

    suspend fun bulkUpsertInventory(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        items: List<Map<String, Any?>>
    ) {
        val body = buildJsonObject {
            // businessId goes in the body as linkedBusinessId. Each item map is converted field by
            // field with toJsonElement.
            put("linkedBusinessId", businessId)
            put("items", buildJsonArray {
                items.forEach { item ->
                    add(buildJsonObject {
                        item.forEach { (key, value) ->
                            put(key, toJsonElement(value))
                        }
                    })
                }
            })
        }
        // Positional arguments in the same order as closeTable. The fallback returns Unit.
        offlineFallbackOrEnqueue(
            "POST",
            "/platform/erp/inventory/bulk-upsert",
            body.toString(),
            businessId,
            "Carga masiva (offline)",
            { Unit }
        ) {
            bulkUpsertInventoryRequest(baseUrl, accessToken, businessId, body)
        }
    }

    suspend fun verifyBusinessAccessPin(baseUrl: String, accessToken: String, businessId: String, pin: String): Boolean {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.post("$normalizedBaseUrl/platform/erp/businesses/$businessId/verify-pin") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("pin", pin)
            })
        }
        // Any non-2xx status, including a 401 that survived the interceptor's single retry, reads
        // as false. Network failures still throw ApiException from the interceptor.
        return response.status.value in 200..299
    }
    suspend fun verifySalespersonPin(baseUrl: String, accessToken: String, salespersonId: String, pin: String): Boolean {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.post("$normalizedBaseUrl/platform/erp/team/salespeople/verify-pin") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("salespersonId", salespersonId)
                put("pin", pin)
            })
        }
        // Same rule as verifyBusinessAccessPin: false for every non-2xx status, and an exception
        // only for transport failures.
        return response.status.value in 200..299
    }

    suspend fun setSalespersonPin(
        baseUrl: String,
        accessToken: String,
        salespersonId: String,
        pin: String,
    ): SalespersonSummary {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val client = getHttpClient()
        val endpoint = "$apiBaseUrl/platform/erp/team/salespeople/set-pin"
        val response = client.post {
            url(endpoint)
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("salespersonId", salespersonId)
                    put("pin", pin)
                },
            )
        }
        // Any non-2xx reply is read as text and turned into an error message.
        if (response.status.value in 200..299) {
            return response.body<SalespersonSummary>()
        }
        throw ApiException(extractErrorMessage(response.body<String>()))
    }

    // Fetches the colaciones of a business; any non-2xx status, missing field or
    // unparseable body yields an empty list.
    suspend fun getColaciones(baseUrl: String, accessToken: String, businessId: String): List<ColacionSummary> {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val res = httpClient.get {
            url("$apiBaseUrl/platform/erp/colaciones")
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }
        if (res.status.value !in 200..299) return emptyList()
        return runCatching {
            // A missing colaciones key returns an empty list from getColaciones itself, because
            // runCatching is inline. Any parse failure also gives an empty list.
            val body = apiJson.parseToJsonElement(res.body<String>()).jsonObject["colaciones"] ?: return emptyList()
            apiJson.decodeFromString<List<ColacionSummary>>(body.jsonArray.toString())
        }.getOrDefault(emptyList())
    }

    suspend fun getKdsZones(baseUrl: String, accessToken: String, businessId: String): List<KdsZoneConfig> = try {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.prepareGet {
            url("$apiBaseUrl/platform/erp/kds-zones"); bearerAuth(accessToken); header("x-teldarix-erp-business-id", businessId)
        }.execute()
        // Non-2xx statuses throw with the server's message and leave the cache untouched.
        if (response.status.value !in 200..299) throw ApiException(extractErrorMessage(response.body<String>())) else {
            val raw = response.body<String>()
            // The raw body is cached only after it decodes, so an unparseable body leaves the
            // cached copy as it was.
            runCatching { apiJson.decodeFromString<List<KdsZoneConfig>>(raw) }.onSuccess { ReadCache.save("kds-zones", raw) }.getOrDefault(emptyList())
        }
    } catch (error: Throwable) {
        // When offline, fall back to the last cached response
        if (isOfflineFailure(error)) {
            // An offline failure falls back to the last saved zones. A missing or undecodable
            // cache gives an empty list.
            ReadCache.load("kds-zones")
                ?.let { cached -> runCatching { apiJson.decodeFromString<List<KdsZoneConfig>>(cached) }.getOrDefault(emptyList()) }
                ?: emptyList()
        } else throw error
    }

    suspend fun createKdsZone(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        name: String,
        stationFilter: String,
    ): List<KdsZoneConfig> {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = getHttpClient().post("$normalizedBaseUrl/platform/erp/kds-zones") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("name", name)
                    put("stationFilter", stationFilter)
                },
            )
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        // A body that cannot be read or decoded yields an empty list
        return runCatching {
            // The reply is decoded as the full zone list after the change, not only the new zone.
            apiJson.decodeFromString<List<KdsZoneConfig>>(response.body<String>())
        }.getOrDefault(emptyList())
    }

    /**
     * Actualiza una zona KDS y devuelve la lista de zonas resultante.
     * Lanza [ApiException] si el servidor responde con error; si la respuesta
     * no se puede leer o decodificar, devuelve una lista vacía.
     */
    suspend fun updateKdsZone(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        zoneId: String,
        name: String,
        stationFilter: String,
        isActive: Boolean,
    ): List<KdsZoneConfig> {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response: HttpResponse = httpClient.patch("$apiBaseUrl/platform/erp/kds-zones/$zoneId") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("name", name)
                put("stationFilter", stationFilter)
                put("isActive", isActive)
            })
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        return runCatching {
            apiJson.decodeFromString(ListSerializer(KdsZoneConfig.serializer()), response.body<String>())
        }.getOrDefault(emptyList())
    }

  suspend fun deleteKdsZone(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    zoneId: String,
  ): List<KdsZoneConfig> {
    val normalizedBaseUrl = baseUrl.normalizeApiBaseUrl()
    val response =
      httpClient.delete {
        url("$normalizedBaseUrl/platform/erp/kds-zones/$zoneId")
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
      }
    if (response.status.value !in 200..299) {
      // Extension form of extractErrorMessage. It produces the same result as the plain call.
      throw ApiException(response.body<String>().extractErrorMessage())
    }

    // A body that is not a zone list yields an empty list instead of an error.
    return runCatching { apiJson.decodeFromString<List<KdsZoneConfig>>(response.body<String>()) }.getOrDefault(emptyList())
  }

  private fun decodeWarehouseItems(body: String): List<ErpWarehouse> {
    // Every failure gives an empty list: a non-object body, a missing items key, or items that do
    // not decode.
    val payload = runCatching { apiJson.parseToJsonElement(body).jsonObject }.getOrNull() ?: return emptyList()
    return payload["items"]
      ?.let { items ->
        runCatching { apiJson.decodeFromString<List<ErpWarehouse>>(items.jsonArray.toString()) }
          .getOrDefault(emptyList())
      }
      ?: emptyList()
  }

    // Falls back to the last cached warehouse list when the request fails for lack of connectivity.
    suspend fun getWarehouses(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): List<ErpWarehouse> = try {
        val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = getHttpClient().get {
            url("$normalizedBaseUrl/platform/erp/warehouses")
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }
        if (response.status.value !in 200..299) {
            // A non-2xx status returns an empty list and leaves the cache untouched.
            emptyList()
        } else {
            val raw = response.body<String>()
            // The body is saved before decoding, so any 2xx body replaces the cached copy, even
            // one that decodes to no warehouses.
            ReadCache.save("warehouses", raw)
            decodeWarehouseItems(raw)
        }
    } catch (throwable: Throwable) {
        if (throwable.isOfflineFailure()) {
            // An offline failure falls back to the cached body. Other failures are rethrown
            // unchanged.
            ReadCache.load("warehouses")
                ?.let { runCatching { decodeWarehouseItems(it) }.getOrDefault(emptyList()) }
                ?: emptyList()
        } else throw throwable
    }

    // Posts a new warehouse; on success the response body is decoded into the
    // warehouse list, otherwise the server's error message is thrown.
    suspend fun createWarehouse(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        name: String,
        code: String = "",
        address: String = "",
    ): List<ErpWarehouse> {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.post("$apiBaseUrl/platform/erp/warehouses") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("name", name)
                    put("code", code)
                    put("address", address)
                },
            )
        }
        if (response.status.isSuccess()) {
            // A 2xx reply is decoded as the warehouse list. A reply that cannot be decoded gives
            // an empty list, not an error.
            return decodeWarehouseItems(response.body())
        }
        throw ApiException(extractErrorMessage(response.body()))
    }

    suspend fun updateWarehouse(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        warehouseId: String,
        name: String,
        code: String = "",
        address: String = "",
    ): List<ErpWarehouse> {
        val resp = httpClient.patch("${normalizeApiBaseUrl(baseUrl)}/platform/erp/warehouses/$warehouseId") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("name", name); put("code", code); put("address", address) })
        }
        if (resp.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(resp.body<String>()))
        }
        // Same decoding as getWarehouses, but the result is not written to the cache.
        return decodeWarehouseItems(resp.body<String>())
    }

    // Sends a DELETE request for one warehouse and decodes the warehouse list
    // from a successful response; any other status becomes an ApiException.
    suspend fun deleteWarehouse(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        warehouseId: String,
    ): List<ErpWarehouse> {
        val response = httpClient.delete("${normalizeApiBaseUrl(baseUrl)}/platform/erp/warehouses/$warehouseId") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body()))
        }
        // Decoded like getWarehouses. The list returned here is not written to the cache.
        return decodeWarehouseItems(response.body())
    }

    suspend fun registerDeviceSession(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        deviceId: String,
        deviceName: String = "",
        displayName: String = "",
        deviceType: String = "TABLET",
        platform: String = "Android",
        appVersion: String = "1.0",
    ): String? {
        val cleanBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.post("$cleanBaseUrl/platform/erp/device-sessions/register") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("deviceId", deviceId)
                if (deviceName.isNotBlank()) {
                    put("deviceName", deviceName)
                }
                if (displayName.isNotBlank()) {
                    put("displayName", displayName)
                }
                // deviceType is always sent. The other descriptive fields are sent only when they
                // are not blank.
                put("deviceType", deviceType)
                if (platform.isNotBlank()) {
                    put("platform", platform)
                }
                if (appVersion.isNotBlank()) {
                    put("appVersion", appVersion)
                }
            })
        }
        // A non-2xx status gives null without logging. A 2xx reply without a session id also gives
        // null.
        if (!response.status.isSuccess()) {
            return null
        }
        return try {
            val root = apiJson.parseToJsonElement(response.body<String>()).jsonObject
            // The session id may come as "_id" or, failing that, as "sessionId".
            root["session"]
                ?.jsonObject
                ?.get("_id")
                ?.jsonPrimitive
                ?.contentOrNull
                ?: root["session"]
                    ?.jsonObject
                    ?.get("sessionId")
                    ?.jsonPrimitive
                    ?.contentOrNull
        } catch (_: Throwable) {
            null
        }
    }

    suspend fun heartbeatDeviceSession(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        sessionId: String,
        outboxPending: Int = 0,
        outboxOldestAt: Long = 0,
        offlineSince: Long = 0,
        outboxDroppedCount: Int = 0,
        outboxDropped: List<DroppedOpInfo> = emptyList(),
    ) {
        val normalized = normalizeApiBaseUrl(baseUrl)
        // The whole call is best effort. Request and parse failures are swallowed, so a missed
        // heartbeat never reaches the caller.
        try {
            val response = httpClient.post("$normalized/platform/erp/device-sessions/heartbeat") {
                bearerAuth(accessToken)
                header("x-teldarix-erp-business-id", businessId)
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("sessionId", sessionId)
                    put("outboxPending", outboxPending)
                    // Zero counts as unset for the two timestamps and the dropped count, so they
                    // are sent only when positive. outboxPending is always sent, 0 included.
                    if (outboxOldestAt > 0) put("outboxOldestAt", outboxOldestAt)
                    if (offlineSince > 0) put("offlineSince", offlineSince)
                    if (outboxDroppedCount > 0) put("outboxDroppedCount", outboxDroppedCount)
                    if (outboxDropped.isNotEmpty()) put("outboxDropped", buildJsonArray {
                        outboxDropped.forEach { d ->
                            add(buildJsonObject {
                                put("type", d.type)
                                put("label", d.label)
                                put("at", d.at)
                                put("error", d.error)
                            })
                        }
                    })
                })
            }
            // The server's Date header is used to estimate the local clock offset.
            val serverDate = response.headers[HttpHeaders.Date]
            if (serverDate != null) {
                try {
                    // The Date header is parsed in RFC 1123 form. A malformed value is ignored and
                    // leaves ClockSync unchanged.
                    val serverMs = ZonedDateTime.parse(
                        serverDate, DateTimeFormatter.RFC_1123_DATE_TIME,
                    ).toInstant().toEpochMilli()
                    ClockSync.capture(serverMs)
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }

    // Loads the device sessions for a business from the ERP endpoint and maps them to
    // DeviceSessionInfo values, returning an empty list on a failed status or a failed read.
    suspend fun getDeviceSessions(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): List<DeviceSessionInfo> {
        val resolvedBase = normalizeApiBaseUrl(baseUrl)
        val response = getHttpClient().get("$resolvedBase/platform/erp/device-sessions") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }

        if (response.status.value !in 200..299) {
            return emptyList()
        }

        return runCatching {
            val body = apiJson.parseToJsonElement(response.body<String>()).jsonObject
            // A missing sessions key returns an empty list from the function itself, because
            // runCatching is inline.
            val sessions = body["sessions"]?.jsonArray ?: return emptyList()
            sessions.map { element ->
                val obj = element.jsonObject
                DeviceSessionInfo(
                    id = obj["_id"]?.jsonPrimitive?.contentOrNull ?: "",
                    deviceId = obj["deviceId"]?.jsonPrimitive?.contentOrNull ?: "",
                    deviceName = obj["deviceName"]?.jsonPrimitive?.contentOrNull ?: "",
                    displayName = obj["displayName"]?.jsonPrimitive?.contentOrNull ?: "",
                    deviceType = obj["deviceType"]?.jsonPrimitive?.contentOrNull ?: "UNKNOWN",
                    platform = obj["platform"]?.jsonPrimitive?.contentOrNull ?: "",
                    isOnline = obj["isOnline"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
                    lastSeenAt = obj["lastSeenAt"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            }
        }.getOrDefault(emptyList())
    }

    suspend fun removeDeviceSession(baseUrl: String, accessToken: String, businessId: String, sessionId: String) {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        // Best effort: request failures are ignored.
        runCatching {
            // The response status is not read. Network failures are swallowed by runCatching.
            httpClient.delete("$apiBaseUrl/platform/erp/device-sessions/$sessionId") {
                bearerAuth(accessToken)
                header("x-teldarix-erp-business-id", businessId)
            }
        }
    }

    /**
     * PaymentTerminalsRequest carries the three arguments where the other reads pass a fetch
     * lambda. parsePaymentTerminals decodes the terminals envelope.
     */
    suspend fun getPaymentTerminals(baseUrl: String, accessToken: String, businessId: String): List<ErpPaymentTerminal> =
        cachedRead("payment-terminals", ::parsePaymentTerminals, PaymentTerminalsRequest(baseUrl, accessToken, businessId))

    suspend fun updatePaymentTerminals(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        terminals: List<ErpPaymentTerminal>,
    ): List<ErpPaymentTerminal> {
        val url = normalizeApiBaseUrl(baseUrl)
        // Every terminal field is always sent, and the terminals appear in list order. businessId
        // goes both in the header and in the body as linkedBusinessId.
        val payload = buildJsonObject {
            put("linkedBusinessId", businessId)
            put(
                "terminals",
                JsonArray(
                    terminals.map { terminal ->
                        buildJsonObject {
                            put("id", terminal.id)
                            put("provider", terminal.provider)
                            put("label", terminal.label)
                            put("enabled", terminal.enabled)
                            put("priority", terminal.priority)
                            put("status", terminal.status)
                            put("lastLinkedAt", terminal.lastLinkedAt)
                            put("lastError", terminal.lastError)
                            put("config", terminal.config)
                        }
                    },
                ),
            )
        }
        val response = httpClient.patch("$url/platform/erp/payment-terminals") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        val raw = response.body<String>()
        if (response.status.value !in 200..299) throw ApiException(extractErrorMessage(raw))
        // Strict envelope decode. An unreadable body becomes ApiException, and the updated
        // terminals are returned.
        val envelope = runCatching { apiJson.decodeFromString<ErpPaymentTerminalsEnvelope>(raw) }
            .getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }
        return envelope.terminals
    }

    suspend fun discoverMercadoPagoPointTerminals(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        mercadoPagoAccessToken: String,
        storeId: String = "",
        posId: Int? = null,
    ): List<MercadoPagoPointTerminal> {
        val url = normalizeApiBaseUrl(baseUrl) + "/platform/erp/payment-terminals/mercadopago/discover"
        val response = httpClient.post(url) {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("linkedBusinessId", businessId)
                    // The Mercado Pago token is sent in the body, next to the session token in the
                    // header. storeId is sent only when not blank, and posId only when non-null.
                    put("accessToken", mercadoPagoAccessToken)
                    if (storeId.isNotBlank()) put("storeId", storeId)
                    if (posId != null) put("posId", posId)
                },
            )
        }
        val body = response.body<String>()
        if (!response.status.isSuccess()) {
            throw ApiException(extractErrorMessage(body))
        }
        return runCatching {
            apiJson.decodeFromString<MercadoPagoPointTerminalsEnvelope>(body)
        }.getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }.terminals
    }

/**
 * Every call sends the bearer token and the business id header. Any status outside 200..299
 * becomes an ApiException, with a message taken from the response body.
 */
    // --- Mercado Pago ---

    /**
     * Actualiza el modo de operación de un terminal Mercado Pago vinculado a un negocio.
     */
    suspend fun updateMercadoPagoTerminalMode(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        mercadoPagoAccessToken: String,
        terminalId: String,
        operatingMode: String,
    ) {
        // The Mercado Pago token and the business id are sent in the body, just as in the discover
        // call.
        val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/payment-terminals/mercadopago/mode") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("linkedBusinessId", businessId)
                put("accessToken", mercadoPagoAccessToken)
                put("terminalId", terminalId)
                put("operatingMode", operatingMode)
            })
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

    // --- Reservas ---

    suspend fun getReservations(baseUrl: String, accessToken: String, businessId: String): List<ErpReservationInfo> =
        cachedRead("reservations", { raw -> decodeApiBody<List<ErpReservationInfo>>(raw) }) {
            // The fetcher hands cachedRead the raw body, and decodeApiBody decodes it strictly
            // into the reservation list.
            val response = httpClient.get("${normalizeApiBaseUrl(baseUrl)}/platform/erp/reservations") {
                bearerAuth(accessToken)
                header("x-teldarix-erp-business-id", businessId)
            }
            val raw = response.body<String>()
            if (response.status.value !in 200..299) {
                throw ApiException(extractErrorMessage(raw))
            }
            raw
        }

    suspend fun createReservation(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        title: String,
        startsAt: String,
        endsAt: String,
        customerName: String = "",
        customerPhone: String = "",
        employeeId: String = "",
        employeeName: String = "",
        serviceType: String = "",
        notes: String = "",
        color: String = "",
        linkedTableId: String? = null,
    ): ErpReservationInfo {
        val clientOpId = newClientOpId()
        // Blank optional fields are left out of the body. title, startsAt and endsAt are always
        // sent as given.
        val body = buildJsonObject {
            put("clientOpId", clientOpId)
            put("title", title)
            put("startsAt", startsAt)
            put("endsAt", endsAt)
            if (customerName.isNotBlank()) put("customerName", customerName)
            if (customerPhone.isNotBlank()) put("customerPhone", customerPhone)
            if (employeeId.isNotBlank()) put("employeeId", employeeId)
            if (employeeName.isNotBlank()) put("employeeName", employeeName)
            if (serviceType.isNotBlank()) put("serviceType", serviceType)
            if (notes.isNotBlank()) put("notes", notes)
            if (color.isNotBlank()) put("color", color)
            if (!linkedTableId.isNullOrBlank()) put("linkedTableId", linkedTableId)
        }
        // If the request is queued, the caller gets the fallback, not a server record. Its id is
        // "local-" plus the current epoch milliseconds, and its status is PENDING.
        return offlineFallbackOrEnqueue(
            method = "POST",
            path = "/platform/erp/reservations",
            bodyJson = body.toString(),
            businessId = businessId,
            label = "Reserva (offline)",
            fallback = {
                ErpReservationInfo(
                    id = "local-${System.currentTimeMillis()}",
                    title = title,
                    customerName = customerName,
                    customerPhone = customerPhone,
                    startsAt = startsAt,
                    endsAt = endsAt,
                    employeeId = employeeId,
                    employeeName = employeeName,
                    serviceType = serviceType,
                    notes = notes,
                    status = "PENDING",
                    color = color,
                    linkedTableId = linkedTableId,
                )
            },
            block = {
                val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/reservations") {
                    // The direct send posts the same JsonObject that was queued as text.
                    bearerAuth(accessToken)
                    header("x-teldarix-erp-business-id", businessId)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                val raw = response.body<String>()
                if (response.status.value !in 200..299) {
                    throw ApiException(extractErrorMessage(raw))
                }
                decodeApiBody<ErpReservationInfo>(raw)
            },
        )
    }

    /**
     * PATCH /platform/erp/reservations/{id}
     * Modo offline: se encola una mutación PATCH con las mismas
     * `updates` que se enviarían al servidor.
     */
    suspend fun updateReservation(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        reservationId: String,
        updates: Map<String, String>,
    ): Boolean {
        // Every value is sent as a JSON string, whatever it holds, so "4" stays "4" rather than 4.
        val body = buildJsonObject {
            updates.forEach { (key, value) -> put(key, value) }
        }
        return offlineFallbackOrEnqueue(
            method = "PATCH",
            path = "/platform/erp/reservations/$reservationId",
            bodyJson = body.toString(),
            businessId = businessId,
            label = "Editar reserva (offline)",
            fallback = { true },
            block = {
                val response = httpClient.patch("${normalizeApiBaseUrl(baseUrl)}/platform/erp/reservations/$reservationId") {
                    // The fallback and the direct send both return true. The reply body is not
                    // read.
                    bearerAuth(accessToken)
                    header("x-teldarix-erp-business-id", businessId)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                if (response.status.value !in 200..299) {
                    throw ApiException(extractErrorMessage(response.body<String>()))
                }
                true
            },
        )
    }

    /**
     * DELETE /platform/erp/reservations/{id}
     * Modo offline: encola la operación DELETE.
     */
    suspend fun deleteReservation(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        reservationId: String,
    ): Boolean = offlineFallbackOrEnqueue(
        method = "DELETE",
        path = "/platform/erp/reservations/$reservationId",
        bodyJson = "",
        businessId = businessId,
        label = "Eliminar reserva (offline)",
        fallback = { true },
        block = {
            val response = httpClient.delete("${normalizeApiBaseUrl(baseUrl)}/platform/erp/reservations/$reservationId") {
                // The delete carries no body. The fallback returns true, just like a successful
                // send.
                bearerAuth(accessToken)
                header("x-teldarix-erp-business-id", businessId)
            }
            if (response.status.value !in 200..299) {
                throw ApiException(extractErrorMessage(response.body<String>()))
            }
            true
        },
    )

// Private parsers that turn raw server responses into lists of ERP summaries,
// wrapping decode failures in ApiException.
  private const val PARSE_ERROR = "No pudimos leer la respuesta del servidor."

  // The products response wraps the list in an object under the "products" key.
  private fun parseProducts(raw: String): List<PreparedProductSummary> {
    // A new Json with ignoreUnknownKeys is built on each call. The envelope is read as a generic
    // object, then the products element is turned back into text and decoded as the list. A
    // missing products key gives an empty list.
    val json = Json { configureProductsJson(this) }
    val wrapper = json.decodeFromString(JsonObject.serializer(), raw)
    val productsElement = wrapper["products"]
    if (productsElement == null) return emptyList()
    return json.decodeFromString(
      ListSerializer(PreparedProductSummary.serializer()),
      productsElement.toString(),
    )
  }

  /**
   * Strict list decode with apiJson. A failure becomes ApiException with the decoder's message, or
   * PARSE_ERROR when there is none.
   */
  private fun parsePromotions(raw: String): List<PromotionSummary> =
    runCatching {
      apiJson.decodeFromString(ListSerializer(PromotionSummary.serializer()), raw)
    }.getOrElse { throw ApiException(it.message ?: PARSE_ERROR) }

  /**
   * Same rule as parsePromotions, for combos.
   */
  private fun parseCombos(raw: String): List<ComboSummary> =
    runCatching {
      apiJson.decodeFromString(ListSerializer(ComboSummary.serializer()), raw)
    }.getOrElse { throw ApiException(it.message ?: PARSE_ERROR) }

  /**
   * The envelope is decoded and only its terminals list is kept.
   */
  private fun parsePaymentTerminals(raw: String): List<ErpPaymentTerminal> =
    runCatching {
      apiJson.decodeFromString(ErpPaymentTerminalsEnvelope.serializer(), raw).terminals
    }.getOrElse { throw ApiException(it.message ?: PARSE_ERROR) }

  /**
   * Same strict pattern, for a plain JSON array of reservations.
   */
  private fun parseReservations(raw: String): List<ErpReservationInfo> =
    runCatching {
      apiJson.decodeFromString(ListSerializer(ErpReservationInfo.serializer()), raw)
    }.getOrElse { throw ApiException(it.message ?: PARSE_ERROR) }
}
