package cl.teldarix.erp.velnevex

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.math.floor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

const val DEFAULT_ERP_API_BASE_URL = "https://erp.example"
/**
 * Unknown response fields are ignored, null properties are omitted when encoding, and default
 * values are always sent.
 */
internal val apiJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

val httpClient = HttpClient(CIO) {
  // Configuración TLS del motor CIO.
  engine {
    configureCioTls(this)
  }
  install(ContentNegotiation) {
    json(apiJson)
  }
  install(HttpSend)
}
private val apiInterceptorRegistration = httpClient.plugin(HttpSend).intercept { request ->
  val method = request.method.value
  val url = request.url.toString()
  // Token autorizado mas reciente (el renovado en vuelo, si lo hubo). Se aplica SIEMPRE, y ANTES de
  // ejecutar, para que un token ya renovado por otra llamada concurrente se use en cada reintento y
  // asi ninguna ronda quede atrapada en un 401 con el token viejo.
  val bearer = bearerTokenOf(request.headers[HttpHeaders.Authorization])
  // The token is resolved before the first execute. A call that was built with a token already
  // replaced by a concurrent refresh then goes out with the new one.
  val effective = RefreshedToken.resolve(bearer)
  if (effective != null) request.headers[HttpHeaders.Authorization] = "Bearer $effective"
  // Registra method+url y auth ANTES de ejecutar, para diagnosticar cualquier falla
  // (red, 4xx, 5xx) con el contexto de la llamada.
  ApiErrorContext.record(method, url, request.headers[HttpHeaders.Authorization])
  try {
    val call = execute(request)
    ApiErrorContext.recordStatus(call.response.status.value)
    // 401: la sesion de usuario (access token) expiro. No cerramos sesion: intentamos renovarla en
    // silencio con POST /auth/refresh y reintentamos la llamada original una sola vez. Si el refresh
    // no procede (sin token previo, rechazado por la API o error de red) se devuelve el 401 original,
    // sin loop y sin efectos colaterales. Las rutas de auth se excluyen para no renovarse a si mismas.
    if (call.response.status == HttpStatusCode.Unauthorized && !isAuthPath(request.url.build().encodedPath)) {
      // Without a bearer token there is nothing to refresh, so the original 401 is returned.
      val stale = bearerTokenOf(request.headers[HttpHeaders.Authorization]) ?: return@intercept call
      // Consume el cuerpo del 401 antes de reintentar.
      runCatching { call.response.bodyAsText() }
      // The refresh request passes through this same interceptor. isAuthPath excludes it from the
      // 401 branch, which prevents recursion. It also overwrites ApiErrorContext, which is why the
      // context is recorded again below.
      val fresh = refreshSessionTokenSilently(stale, request.url.build()) ?: return@intercept call
      // Re-ejecutamos el MISMO HttpRequestBuilder (URL, cuerpo y headers se reutilizan tal cual)
      // solo cambiando el header Authorization.
      request.headers[HttpHeaders.Authorization] = "Bearer $fresh"
      // El intento anterior ya escribio el auth viejo en ApiErrorContext; actualizalo para que un error
      // del reintento no muestre un token que ya no corresponde.
      ApiErrorContext.record(method, url, "Bearer ******")
      // The retry happens only once. A second 401 is returned to the caller as it is.
      val retried = execute(request)
      ApiErrorContext.recordStatus(retried.response.status.value)
      retried
    } else {
      call
    }
  } catch (cancelled: CancellationException) {
    throw cancelled
  } catch (failure: Throwable) {
    // -1 marks "no HTTP status". extractErrorMessage then falls back to the statusCode in the
    // body.
    ApiErrorContext.recordStatus(-1)
    // Reemplaza el mensaje del motor por una descripcion diagnosticable de la falla de red, con su causa.
    throw ApiException(friendlyNetworkMessage(failure), failure)
  }
}

// Serializa las presentaciones de paquete como arreglo JSON.
internal fun packagePresentationsJson(packages: List<PackagePresentation>): JsonArray = buildJsonArray {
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
 * 3.0 is shown as "3", and 2.5 as "2.5".
 */
fun packStockLabel(value: Double): String =
  if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

private fun appendApiErrorLog(text: String) {
  // Logging failures are swallowed, and nothing is written when no data directory is known.
  runCatching {
    val dir = SessionManager.appDataDir()
    if (dir.isNotBlank()) {
      File(dir, "teldarix-errors.log").appendText("${System.currentTimeMillis()} $text\n")
    }
  }
}

/**
 * A blank or missing header gives null. A value without the "Bearer " prefix is returned whole,
 * trimmed.
 */
private fun bearerTokenOf(header: String?): String? =
  header?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotBlank() }

/**
 * Suffix matching works under any /api/vN prefix.
 */
private fun isAuthPath(path: String): Boolean =
  path.endsWith("/auth/login") || path.endsWith("/auth/refresh") || path.endsWith("/auth/register")

// Convierte cualquier falla del stack de red en un mensaje claro (sin el jerga interna de Ktor).
private fun friendlyNetworkMessage(t: Throwable): String {
  // The type name, the message and every cause message are searched together. The first matching
  // branch wins, so for example a SocketTimeoutException is reported as a timeout, not as a cut
  // connection.
  val type = t::class.simpleName.orEmpty()
  val text = (t.message ?: "").trim()
  val causes = generateSequence(t.cause) { it.cause }.joinToString(" ") { it.message.orEmpty() }
  val hay = "$type $text $causes"
  fun has(re: String) = Regex(re, RegexOption.IGNORE_CASE).containsMatchIn(hay)
  val reason = when {
    has("Timeout|timed out|timeout") -> "tiempo de espera agotado (el servidor no respondió)"
    has("UnknownHost|UnresolvedAddress|unable to resolve|EAI_AGAIN|nodename") -> "no se pudo resolver el servidor (¿sin internet o DNS?)"
    has("SSL|PKIX|Certificate|handshake") -> "error de seguridad de la conexión (SSL)"
    has("refused|unreachable|No route|ENETUNREACH|EHOSTUNREACH|ECONNREFUSED|Connect exception|Connect\\b") -> "no se pudo conectar con el servidor"
    has("Socket|ClosedChannel|Connection reset|EOF|closed") -> "la conexión se cortó durante la transferencia"
    else -> "fallo de conexión"
  }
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
  // The port is written only when it differs from the scheme default.
  val port = if (anyUrl.port == anyUrl.protocol.defaultPort) "" else ":${anyUrl.port}"
  val url = "${anyUrl.protocol.name}://${anyUrl.host}$port$prefix/auth/refresh"
  val resp = HttpStatement(
    HttpRequestBuilder().apply {
      method = HttpMethod.Post
      url(url)
      header(HttpHeaders.Authorization, "Bearer $oldToken")
      contentType(ContentType.Application.Json)
    },
    httpClient,
  ).execute()
  // Any non-2xx response, missing accessToken or thrown error ends in null, which leaves the
  // caller's original 401 in place.
  if (resp.status.value !in 200..299) return null
  val accessToken = (apiJson.parseToJsonElement(resp.body<String>()) as? JsonObject)
    ?.get("accessToken")?.jsonPrimitive?.contentOrNull ?: return null
  runCatching {
    // The new token is saved only while the stored one is still oldToken, so a session that was
    // logged out or replaced meanwhile is not overwritten.
    SessionManager.loginData?.let {
      if (it.accessToken == oldToken) SessionManager.saveLoginData(it.email, accessToken, it.userData, it.apiBaseUrl)
    }
  }
  // Publica la renovacion para que las llamadas posteriores con el token viejo usen el nuevo.
  RefreshedToken.source = oldToken
  RefreshedToken.current = accessToken
  accessToken
}.getOrNull()

fun enabledPaymentKeys(salesConfig: SalesConfig?): List<String> {
  // Sin configuración de ventas conocida (p. ej. caché vacío / login recién hecho): defaults
  // seguros en vez de pantalla vacía.
  val declared = salesConfig?.paymentMethods.orEmpty()
  // No declared methods means these three defaults are shown.
  if (declared.isEmpty()) return listOf("EFECTIVO", "TRANSFERENCIA", "TARJETA")
  val all = listOf(
    "cash" to "EFECTIVO",
    "card" to "TARJETA",
    "transfer" to "TRANSFERENCIA",
    "amipass" to "AMIPASS",
    "edenred" to "EDENRED",
    "pluxee" to "PLUXEE",
    "qr" to "QR",
  )
  // The output follows the order of `all`, not the declared order. Unknown keys are dropped, and
  // if none match only EFECTIVO remains. "internal" is handled by isConsumoInternoEnabled.
  return all.filter { declared.contains(it.first) }.map { it.second }.ifEmpty { listOf("EFECTIVO") }
}

// Consumo interno (gasto propio): solo si el método está configurado. Sin configuración conocida
// (vacía) se muestra (no ocultar opciones legítimas por un caché aún vacío).
fun isConsumoInternoEnabled(salesConfig: SalesConfig?): Boolean {
  val declared = salesConfig?.paymentMethods.orEmpty()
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
  // Every non A-Z/0-9 run, accented letters included, becomes "_". For example, "Tarjeta de
  // Débito" becomes "TARJETA_DE_D_BITO", which still matches TARJETA below.
  val flat = paymentMethod.trim().uppercase()
    .replace(Regex("[^A-Z0-9]+"), "_")
    .trim('_')
  if (flat.isBlank()) return true
  val canonizado = flat
    .let {
      // The first matching branch wins. A name that matches none is compared in its flattened
      // form.
      when {
        // CASH
        it.contains("EFECT") || it.contains("CASH") -> "EFECTIVO"
        // CARD
        it.contains("TARJETA") || it.contains("DEBITO") || it.contains("CREDITO") || it.contains("CARD") -> "TARJETA"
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
  return config.any { it.equals(canonizado, ignoreCase = true) }
}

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
  val normalizedUrl = normalizeApiBaseUrl(baseUrl)
  val response = httpClient.post("$normalizedUrl/platform/erp/sales/process") {
    bearerAuth(accessToken)
    // The business header is sent only when an id is given.
    if (businessId.isNotBlank()) header("x-teldarix-erp-business-id", businessId)
    contentType(ContentType.Application.Json)
    setBody(sale)
  }
  if (response.status.value !in 200..299) {
    throw ApiException(extractErrorMessage(response.body<String>()))
  }
  val body = response.body<String>()
  return try {
    // A success body that is not a JSON object yields an empty map instead of an error.
    val data = Json.parseToJsonElement(body).jsonObject
    data.mapValues { (_, v) -> v.toJsonPrimitive() }
  } catch (e: Exception) {
    emptyMap()
  }
}

internal fun JsonElement.toJsonPrimitive(): Any? = when {
  this is JsonNull -> null
  // Strings, numbers and booleans all come back as their text content. Objects and arrays come
  // back as JSON text.
  this is JsonPrimitive && this.isString -> content
  this is JsonPrimitive -> content
  else -> toString()
}

// Serializa cualquier valor (JSON libre del ERP) a JsonElement sin registros de @Serializable.
fun Any?.toJsonElement(): JsonElement = when (this) {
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
    normalized.endsWith("/api/v1") -> normalized
    normalized.endsWith("/api") -> "$normalized/v1"
    else -> "$normalized/api/v1"
  }
}

fun extractErrorMessage(raw: String): String {
  // 1) Mensaje legible del backend (cuando el cuerpo es JSON válido).
  val fromBody = runCatching {
    val obj = apiJson.parseToJsonElement(raw) as? JsonObject ?: return@runCatching null
    val message = when (val m = obj["message"]) {
      is JsonPrimitive -> m.contentOrNull
      is JsonArray -> m.joinToString(". ") { it.jsonPrimitive.contentOrNull ?: "" }
      else -> null
    } ?: obj["error"]?.jsonPrimitive?.contentOrNull
    // statusCode del cuerpo como respaldo (el status real lo capta el interceptor en contexto).
    val bodyStatus = (obj["statusCode"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
    message to bodyStatus
  }.getOrNull()
  val (serverMsg, bodyStatus) = fromBody ?: (null to null)
  // 2) Contexto de la llamada que recolectó el interceptor (status/endpoint/auth).
  val status = if (ApiErrorContext.status != -1) ApiErrorContext.status else bodyStatus ?: -1

  // 3) Código canónico con explicación clara.
  val errCode = when (status) {
    400 -> "E400-REQ"; 401 -> "E401-AUTH"; 403 -> "E403-PERM"; 404 -> "E404-NF"
    409 -> "E409-CONF"; 422 -> "E422-VAL"; 429 -> "E429-LIMIT"
    in 500..599 -> "E500-SRV"
    else -> if (serverMsg != null && status > 0) "E$status-API" else "E-PARSE"
  }
  // The server message is cut to 240 characters. A blank one falls back to a text chosen by error
  // code.
  val msg = serverMsg?.take(240)?.trim().orEmpty().ifBlank {
    when (errCode) {
      "E404-NF" -> "Recurso no encontrado"
      "E401-AUTH" -> "No autorizado"
      "E500-SRV" -> "Error interno del servidor"
      "E-PARSE" -> "Respuesta no reconocida del servidor"
      else -> "Solicitud rechazada"
    }
  }
  val endpoint = if (ApiErrorContext.url.isNotBlank())
    "${ApiErrorContext.method.ifBlank { "?" }} ${ApiErrorContext.url}" else "endpoint desconocido"
  // The token value is never written into the message, only whether one was present.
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
  appendApiErrorLog(out)
  return out
}

/**
 * A strict decode is tried first, so well-formed responses are never passed through the repair
 * heuristics. The sanitizer runs only after a failure.
 */
internal fun decodeOverviewResponse(raw: String): ErpOverviewResponse =
  runCatching { apiJson.decodeFromString<ErpOverviewResponse>(raw) }.recoverCatching {
    apiJson.decodeFromString<ErpOverviewResponse>(sanitizeMalformedOverviewJson(raw))
  }.getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del ERP.") }

private inline fun <reified T> decodeApiBody(raw: String): T =
  runCatching { apiJson.decodeFromString<T>(raw) }.getOrElse {
    throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.")
  }

private fun sanitizeMalformedOverviewJson(raw: String): String {
  var sanitized = repairMissingCommasBetweenFields(raw)
  listOf("stock", "minimumStock", "costCents", "priceCents").forEach { field ->
    sanitized = sanitizeNumericField(sanitized, field)
  }
  return sanitized
}

/**
 * Inserts a missing comma between a value that ends in a digit, '}' or ']' and the next key. For
 * example, 1"name": becomes 1,"name":. The second pattern also restores the key's missing opening
 * quote, so 1name": becomes 1,"name":.
 */
private fun repairMissingCommasBetweenFields(raw: String): String =
  raw
    .replace(Regex("""([0-9}\]])("([A-Za-z_][A-Za-z0-9_]*)"\s*:)"""), "$1,$2")
    .replace(Regex("""([0-9}\]])([A-Za-z_][A-Za-z0-9_]*"\s*:)"""), "$1,\"$2")

private fun sanitizeNumericField(raw: String, fieldName: String): String {
  // The pattern ends with an opening quote, so only values written as JSON strings are rewritten.
  // The quotes stay in place and only the number inside them changes.
  val regex = Regex(""""$fieldName"\s*:\s*"""")
  val matches = regex.findAll(raw).toList()
  if (matches.isEmpty()) return raw
  val builder = StringBuilder(raw)
  var offset = 0
  matches.forEach { match ->
    val valueStart = match.range.last + 1 + offset
    val end = findNumericLiteralEnd(builder, valueStart)
    // end == valueStart means no digit was found, so that occurrence is left as it is.
    if (end > valueStart) {
      val literal = builder.substring(valueStart, end)
      val normalized = normalizeMalformedNumericLiteral(literal)
      builder.replace(valueStart, end, normalized)
      offset += normalized.length - literal.length
    }
  }
  return builder.toString()
}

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
    // A '.' or ',' counts only between digits, so "1.234,5" is read whole while a trailing "12,"
    // stops before the comma.
    if ((char == '.' || char == ',') && index + 1 < source.length && source[index + 1].isDigit() && seenDigit) {
      index++
      continue
    }
    break
  }
  // A lone "-" or a value that starts with a non-digit returns startIndex, which the caller treats
  // as "nothing to replace".
  return if (seenDigit) index else startIndex
}

private fun normalizeMalformedNumericLiteral(value: String): String {
  val trimmed = value.trim()
  val dotCount = trimmed.count { it == '.' }
  val commaCount = trimmed.count { it == ',' }
  // Examples: "1.234.567" and "1,234,567" become "1234567". "1.234,5" and "1,234.5" become
  // "1234.5". "12,5" becomes "12.5". A single dot such as "12.5" is kept.
  return when {
    dotCount > 1 && commaCount == 0 -> trimmed.replace(".", "")
    commaCount > 1 && dotCount == 0 -> trimmed.replace(",", "")
    dotCount > 0 && commaCount > 0 -> {
      val lastDot = trimmed.lastIndexOf('.')
      val lastComma = trimmed.lastIndexOf(',')
      // Whichever separator comes last is taken as the decimal mark, and the other is dropped as a
      // thousands separator.
      if (lastComma > lastDot) trimmed.replace(".", "").replace(",", ".") else trimmed.replace(",", "")
    }
    commaCount == 1 && dotCount == 0 -> trimmed.replace(",", ".")
    else -> trimmed
  }
}
