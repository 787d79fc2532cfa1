package cl.teldarix.erp.velnevex

import stub.StubServer
import stub.startStubServer
import java.io.File

/**
 * Starts the stand-in ERP server on a free port with a fresh data file (from the seed), and makes
 * the tests' home folder (where the program keeps its session) exist.
 */
internal fun startTestServer(): StubServer {
    File(System.getProperty("user.home")).mkdirs()
    return startStubServer(0, File.createTempFile("erp-data", ".json").apply { delete(); deleteOnExit() })
}

internal const val SEED_EMAIL = "admin@teldarix.cl"
internal const val SEED_PASSWORD = "teldarix123"
