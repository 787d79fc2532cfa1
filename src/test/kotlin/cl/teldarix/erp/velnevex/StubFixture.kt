package cl.teldarix.erp.velnevex

import stub.StubServer
import stub.startStubServer
import java.io.File

/** Starts the stand-in ERP server on a free port with a fresh data file (from the seed). */
internal fun startTestServer(): StubServer =
    startStubServer(0, File.createTempFile("erp-data", ".json").apply { delete(); deleteOnExit() })

internal const val SEED_EMAIL = "admin@teldarix.cl"
internal const val SEED_PASSWORD = "teldarix123"
