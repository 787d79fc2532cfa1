// Stand-in for the ERP REST API that can't be had here: a small ktor server whose
// state lives in memory and in a JSON data file. Start it with
//   mvn -B -q -f stubs/pom.xml compile exec:java -Dexec.args="--port 8080 --data /tmp/erp-data.json"
// or, inside the tests, with startStubServer(0, file). Each area's endpoints live in their own file as
// `fun Route.xxxRoutes(state: StubState)`, wired in [stubModule].
package stub

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.toHttpDate
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.header
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.util.date.GMTDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

/** A running stand-in server. */
class StubServer internal constructor(
    private val server: io.ktor.server.engine.EmbeddedServer<*, *>,
    val port: Int,
    val state: StubState,
) {
    val baseUrl: String get() = "http://localhost:$port"

    fun stop() = server.stop(100, 1_000)
}

/** Starts the server on [port] (0 = a free port) with its state in [dataFile]. */
fun startStubServer(
    port: Int,
    dataFile: File,
    updatePackage: File? = null,
    updateVersionCode: Int = 0,
    updateVersionName: String = "",
    seedFile: File? = findSeedFile(),
): StubServer {
    val state = StubState(dataFile, seedFile)
    val update = updatePackage?.let { UpdatePackage(it, updateVersionCode, updateVersionName) }
    val server = embeddedServer(CIO, port = port, host = "0.0.0.0") { stubModule(state, update) }
    server.start(wait = false)
    val boundPort = runBlocking { server.engine.resolvedConnectors().first().port }
    return StubServer(server, boundPort, state)
}

/** stubs/seed.json seen from the repository root, from stubs/ or from a sibling folder. */
fun findSeedFile(): File? =
    listOf("stubs/seed.json", "seed.json", "../stubs/seed.json").map(::File).firstOrNull { it.isFile }

fun Application.stubModule(state: StubState, update: UpdatePackage?) {
    install(ContentNegotiation) { json() }
    intercept(ApplicationCallPipeline.Plugins) {
        call.response.header(HttpHeaders.Date, GMTDate().toHttpDate())
        try {
            proceed()
        } catch (e: HttpError) {
            call.respondError(e.status, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            call.respondError(HttpStatusCode.InternalServerError, e.message ?: "Error interno")
        }
    }
    routing {
        route("/api/v1") {
            authRoutes(state)
            appUpdateRoutes(state, update)
            businessRoutes(state)
            overviewRoutes(state)
            orderRoutes(state)
            kdsRoutes(state)
            uberEatsRoutes(state)
            catalogRoutes(state)
            teamRoutes(state)
            peopleRoutes(state)
            deviceSessionRoutes(state)
            paymentTerminalRoutes(state)
            salesRoutes(state)
            inventoryRoutes(state)
            stickerRoutes(state)
            workdayRoutes(state)
            tableRoutes(state)
            reservationRoutes(state)
        }
        openFoodFactsRoutes(state)
        route("{...}") {
            handle { throw HttpError(HttpStatusCode.NotFound, "Ruta no encontrada: ${call.request.local.uri}") }
        }
    }
}

fun main(args: Array<String>) {
    val options = HashMap<String, String>()
    var i = 0
    while (i < args.size) {
        val key = args[i]
        if (!key.startsWith("--") || i + 1 >= args.size) {
            System.err.println(
                "Uso: --port N --data ARCHIVO [--seed ARCHIVO] " +
                    "[--update-package ARCHIVO --update-version-code N --update-version-name S]",
            )
            exitProcess(2)
        }
        options[key.removePrefix("--")] = args[i + 1]
        i += 2
    }
    val dataFile = File(options["data"] ?: "erp-data.json")
    val server = startStubServer(
        port = options["port"]?.toInt() ?: 8080,
        dataFile = dataFile,
        updatePackage = options["update-package"]?.let(::File),
        updateVersionCode = options["update-version-code"]?.toInt() ?: 0,
        updateVersionName = options["update-version-name"].orEmpty(),
        seedFile = options["seed"]?.let(::File) ?: findSeedFile(),
    )
    println("[stub] ERP de prueba en ${server.baseUrl}/api/v1 (datos: ${dataFile.absolutePath})")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
