/*
 * Tests the desktop shell's rules against a stub server. They cover outbox replay, the
 * connectivity poll, PIN checks, saved navigation, sidebar filtering, device sessions, marketplace
 * alerts, updates and crash reporting. OutboxStore, ConnectivityMonitor and SessionManager are
 * process-wide. So signIn empties the outbox and logs in anew before each test, and tearDown
 * clears the session and marks the app online again. Some tests stop the server to simulate being
 * offline, then start it on the same port and data file. The url stays valid, and queued writes
 * can be replayed against the restarted server.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.mutableStateOf
import cl.teldarix.erp.core.model.BusinessExperience
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stub.StubServer
import stub.str
import stub.startStubServer
import java.io.File

/** Rules the shell rests on: queue replay, PIN checks, navigation state, sidebar filters, devices, alerts, updates. */
class ShellRulesTest {
    /**
     * Only the unique path is kept; the file is deleted at once, and deleteOnExit removes whatever
     * the server writes there.
     */
    private val dataFile = File.createTempFile("erp-data", ".json").apply { delete(); deleteOnExit() }
    /**
     * Port 0 lets the system pick a free port; restartServer reuses it.
     */
    private var server: StubServer = startStubServer(0, dataFile)
    private val url get() = "localhost:${server.port}"
    private lateinit var login: LoginResponse

    @BeforeEach
    fun signIn() {
        login = runBlocking { ErpApi.login(url, SEED_EMAIL, SEED_PASSWORD) }
        // Clears entries left in the outbox by other tests, so pending counts start from zero.
        OutboxStore.all().forEach { OutboxStore.remove(it.id) }
    }

    @AfterEach
    fun tearDown() {
        // Wrapped in runCatching because several tests have already stopped the server.
        runCatching { server.stop() }
        SessionManager.clearSession()
        ConnectivityMonitor.markOnline()
    }

    private fun restartServer() {
        server = startStubServer(server.port, dataFile)
    }

    private fun city(): String? = runBlocking { ErpApi.fetchBusinesses(url, login.accessToken) }.first { it.id == "biz-2" }.city

    /** A business update made while the server is down: queued, like every write of the app. */
    private suspend fun offlineCityUpdate(city: String) =
        offlineFallbackOrEnqueue("PATCH", "/platform/erp/businesses/biz-2", """{"city":"$city"}""", "biz-2", "Ciudad", { Unit }) {
            ErpApi.updateBusiness(url, login.accessToken, "biz-2", mapOf("city" to city))
        }

    private fun flushAndWait(done: () -> Boolean) = runBlocking {
        // Each flush starts a replay; the loop below polls every 50 ms, for up to ten seconds,
        // until the condition holds.
        OutboxWorker.flush(url, login.accessToken)
        withTimeout(10_000) { while (!done()) delay(50) }
        delay(200)
    }

    @Test
    fun `writes made offline are replayed in order, and a failing head blocks the queue until dropped after 10 attempts`() {
        server.stop()
        runBlocking {
            offlineCityUpdate("Iquique")
            offlineCityUpdate("Arica")
        }
        // Both failed calls switched the app to offline mode and queued one entry each.
        assertTrue(ConnectivityMonitor.offlineMode)
        assertEquals(2, OutboxStore.pendingCount())
        restartServer()

        // A write the server refuses stands at the head of the queue.
        enqueueApiMutation("PATCH", "/platform/erp/businesses/no-such", "{}", "biz-2", "Rechazada")
        // The refused write was queued last; removing everything and re-enqueueing it first puts
        // it at the head.
        val bad = OutboxStore.all().last()
        OutboxStore.remove(bad.id)
        val rest = OutboxStore.all()
        rest.forEach { OutboxStore.remove(it.id) }
        OutboxStore.enqueue(bad)
        rest.forEach(OutboxStore::enqueue)
        // Nine bumps mean that the next failed flush brings it to 10 attempts.
        repeat(9) { OutboxStore.bumpAttempt(bad.id) }

        flushAndWait { OutboxStore.all().first().attempts == 10 }
        // With the refused head still blocking the queue, neither queued city has been applied.
        assertEquals("Antofagasta", city())
        assertEquals(3, OutboxStore.pendingCount())

        val dropped = DroppedOpsLog.count()
        // The next flush drops the head and logs it, then replays the two queued updates in order,
        // so the later city wins.
        flushAndWait { OutboxStore.pendingCount() == 0 }
        assertEquals("Arica", city())
        assertEquals(dropped + 1, DroppedOpsLog.count())
        assertEquals("Rechazada", DroppedOpsLog.all().last().label)
    }

    @Test
    fun `a queued sale's lines are read back with digit-only codes as text and numbers as numbers`() {
        // Digit-only strings stay text, which keeps the leading zeros; integral numbers become
        // Long and fractional ones Double.
        assertEquals(listOf(mapOf("sku" to "00123", "refId" to "1001", "quantity" to 2L, "unitPriceCents" to 150.5)),
            jsonToAnyList("""[{"sku":"00123","refId":"1001","quantity":2,"unitPriceCents":150.5}]"""))
    }

    @Test
    fun `the 45 s poll marks the app offline while the server is down and replays the queue when it answers`() = runTest {
        val b = runBlocking { ErpApi.loadBootstrap(url, login.accessToken, login, "biz-2") }
        val bootstrap = mutableStateOf<ErpBootstrap?>(b)
        // Launched in the test scope, so advanceTimeBy drives the poll's 45-second delay on
        // virtual time.
        val poll = launch { pollBootstrap(bootstrap, mutableStateOf("biz-2"), mutableStateOf(url)) }
        server.stop()
        runBlocking { offlineCityUpdate("Calama") }
        // The offline write set offline mode; clearing it means only the poll can set it again.
        ConnectivityMonitor.markOnline()
        advanceTimeBy(45_001)
        // Network calls run on real time, so waiting happens on Dispatchers.Default with a real
        // timeout.
        withContext(Dispatchers.Default) { withTimeout(10_000) { while (!ConnectivityMonitor.offlineMode) delay(50) } }

        restartServer()
        advanceTimeBy(45_001)
        withContext(Dispatchers.Default) {
            // Done once the poll has replaced the bootstrap object, gone back online and emptied
            // the queue.
            withTimeout(10_000) { while (bootstrap.value === b || ConnectivityMonitor.offlineMode || OutboxStore.pendingCount() > 0) delay(50) }
        }
        poll.cancel()
        assertEquals("Calama", city())
    }

    @Test
    fun `the business PIN is checked by the server, and offline against the hash kept after the last good check`() = runBlocking {
        ErpApi.updateBusiness(url, login.accessToken, "biz-2", mapOf("accessPin" to "7531"))
        val pin = mutableStateOf("")
        val error = mutableStateOf(false)
        val verifying = mutableStateOf(true)
        var entered = 0
        suspend fun attempt(value: String) {
            pin.value = value
            error.value = false
            // The first lambda is called on success; error and pin record a rejection, and
            // verifying tracks the check in progress.
            businessAccessPinSubmit({ entered++ }, url, login.accessToken, "biz-2", pin, error, verifying)
        }
        attempt("0000")
        assertTrue(error.value)
        // A wrong PIN sets the error and clears what was typed.
        assertEquals("", pin.value)
        attempt("7531")
        assertEquals(1, entered)

        server.stop()
        // With the server down, the correct PIN is still accepted against the kept hash.
        attempt("7531")
        assertEquals(2, entered)
        // A wrong PIN is rejected offline as well, and verifying ends false.
        attempt("1357")
        assertTrue(error.value)
        assertEquals(2, entered)
        assertFalse(verifying.value)
    }

    @Test
    fun `the navigation state survives a restart, including an empty salesperson`() {
        // A null salesperson must come back as null and not be stored as text.
        SessionManager.saveNavigationState("biz-2", null, 1, true)
        assertEquals(NavigationState("biz-2", null, 1, true), SessionManager.getNavigationState())
        SessionManager.saveNavigationState("biz-1", "sp-1", 0, false)
        assertEquals(NavigationState("biz-1", "sp-1", 0, false), SessionManager.getNavigationState())
    }

    @Test
    fun `the sidebar hides sections by TabConfig and keeps table sections for food businesses`() {
        fun entry(id: String, vararg subs: String) =
            SidebarEntry(MenuItem(id, id, Icons.Filled.Settings), subs.map { SubMenuItem(it, it, id) })
        val entries = listOf(entry("pos"), entry("restaurant", "orders", "kds"), entry("settings", "kds_zones", "system", "security"))
        // Flattens each entry into "menu/sub/sub", so a whole sidebar compares as a list of
        // strings.
        fun ids(list: List<SidebarEntry>) = list.map { e -> e.menu.id + e.subs.joinToString("") { "/" + it.id } }

        assertEquals(listOf("pos", "restaurant/orders/kds", "settings/kds_zones/system/security"), ids(visibleSidebar(entries, null, BusinessExperience.FOOD_SERVICE)))
        // A retail business loses the restaurant section and the kds_zones setting.
        assertEquals(listOf("pos", "settings/system/security"), ids(visibleSidebar(entries, null, BusinessExperience.RETAIL)))
        val tabs = TabConfig(enabledModes = listOf("local", "orders"), hiddenMenuItems = listOf("security", "pos"))
        // For CAFE_BAR with this TabConfig, pos and security are hidden, and restaurant keeps only
        // orders.
        assertEquals(listOf("restaurant/orders", "settings/kds_zones/system"), ids(visibleSidebar(entries, tabs, BusinessExperience.CAFE_BAR)))
    }

    @Test
    fun `this till is named, listed and removed`() = runBlocking {
        registerRedesDevice(url, login.accessToken, "biz-1", "Caja 7")
        val sessions = ErpApi.getDeviceSessions(url, login.accessToken, "biz-1")
        assertEquals(listOf("Caja 7"), sessions.map { it.displayName })
        // The device registered by this session is reported online.
        assertTrue(sessions.single().isOnline)
        ErpApi.removeDeviceSession(url, login.accessToken, "biz-1", sessions.single().id)
        assertEquals(emptyList<DeviceSessionInfo>(), ErpApi.getDeviceSessions(url, login.accessToken, "biz-1"))
    }

    @Test
    fun `a new marketplace order raises the alert once, the first batch and other sources do not`() {
        MarketplaceAlerts.reset()
        // The first load only records the orders that already exist, so no alert is raised.
        MarketplaceAlerts.onOrdersLoaded(listOf(OrderSummary("o1", source = "rappi")), "biz-1")
        assertNull(MarketplaceAlerts.activeAlert.value)
        val batch = listOf(OrderSummary("o1", source = "rappi"), OrderSummary("o2", source = "PedidosYa"), OrderSummary("o3", source = "pos"))
        MarketplaceAlerts.onOrdersLoaded(batch, "biz-1")
        // Only the new order from another marketplace raises an alert; the "pos" order does not.
        assertEquals("o2", MarketplaceAlerts.activeAlert.value?.id)
        // Loading the same batch again raises nothing new, so acknowledging leaves no alert.
        MarketplaceAlerts.onOrdersLoaded(batch, "biz-1")
        MarketplaceAlerts.acknowledgeActiveAlert()
        assertNull(MarketplaceAlerts.activeAlert.value)
    }

    @Test
    fun `the update check offers the stand-in's package, whose download is checked by size and SHA-256`() = runBlocking {
        server.stop()
        // A 50,000-byte package with a fixed byte pattern; its size and hash are what the download
        // is checked against.
        val pkg = File.createTempFile("update", ".deb").apply { writeBytes(ByteArray(50_000) { (it % 251).toByte() }); deleteOnExit() }
        server = startStubServer(0, dataFile, pkg, 5, "1.5.0")
        val info = mutableStateOf<AppUpdateInfo?>(null)
        val status = mutableStateOf<String?>(null)
        // A low installed version code makes the offered 1.5.0 count as newer.
        System.setProperty("teldarix.ota.versionCode", "1")
        try {
            runSoftwareInfoCheck(url, mutableStateOf(true), info, mutableStateOf(""), status)
        } finally {
            System.clearProperty("teldarix.ota.versionCode")
        }
        assertEquals("Nueva versión disponible: 1.5.0", status.value)
        val target = File.createTempFile("teldarix-update", ".deb").apply { deleteOnExit() }
        val latest = info.value!!
        assertEquals(target.absolutePath, downloadAppUpdate(latest.packageUrl, target.absolutePath, latest) {})
        assertTrue(pkg.readBytes().contentEquals(target.readBytes()))
        // A wrong SHA-256 makes the download return null, even though the size matches.
        assertNull(downloadAppUpdate(latest.packageUrl, target.absolutePath, latest.copy(sha256 = "0".repeat(64))) {})
    }

    @Test
    fun `an uncaught error on any thread is reported to the server as E-CRASH`() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // setProperty returns the earlier value, which the finally block restores.
        val reportUrl = System.setProperty("teldarix.errorreport.url", url)
        try {
            installGlobalErrorReporter()
            // The thread dies with an uncaught exception that reaches the installed default
            // handler; join waits up to ten seconds for it.
            Thread { throw IllegalStateException("caja rota") }.apply { start(); join(10_000) }
        } finally {
            System.setProperty("teldarix.errorreport.url", reportUrl)
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // Exactly one client error report reaches the server.
        val report = server.state.all("clientErrors").single()
        assertEquals("E-CRASH", report.str("code"))
        assertTrue(report.str("message")!!.startsWith("IllegalStateException: caja rota"))
    }
}
