/*
 * Exercises the order features against a local test server: store orders created through
 * CreateOrderTask, listed and filtered in OrdersScreen, advanced and cancelled, queued in an
 * outbox while the server is unreachable and replayed later, printed, shown on the kitchen display
 * with its zones and timing rules, plus marketplace alerts and a marketplace store's online
 * status. setUp empties the local pending orders and the outbox, then logs in and loads the
 * bootstrap for "biz-1"; the helpers read base, token and boot, so setUp must have run before any
 * of them. Results are checked both through the API and directly in server.state, which the test
 * server exposes. tearDown stops the server and resets the alert and session objects, whose state
 * would otherwise carry over into the next test.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateOf
import cl.teldarix.erp.core.ui.format.formatCurrency
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stub.str
import java.net.ServerSocket

@OptIn(ExperimentalTestApi::class)
class OrdersTest {
    private val server = startTestServer()
    /**
     * A getter, so the address always uses the port of this instance's running server.
     */
    private val base get() = "localhost:${server.port}"
    /**
     * Filled in by setUp; reading token before setUp throws because the lateinit field is still
     * unset.
     */
    private lateinit var boot: ErpBootstrap
    private val token get() = boot.login.accessToken

    @BeforeEach
    fun setUp() = runBlocking {
        // These local stores are reached without an instance and persist across tests, so they are
        // emptied here; the offline test expects exactly one queued order after its own call.
        LocalPendingOrders.clear()
        OutboxStore.all().forEach { OutboxStore.remove(it.id) }
        val login = ErpApi.login(base, SEED_EMAIL, SEED_PASSWORD)
        boot = ErpApi.loadBootstrap(base, login.accessToken, login, "biz-1")
    }

    @AfterEach
    fun tearDown() {
        server.stop()
        MarketplaceAlerts.reset()
        SessionManager.clearSession()
    }

    /**
     * Creates an order through the app's own task with a fixed phone and address, empty notes and
     * cash payment, then fetches the order list and returns the first one with this customer name,
     * so names must be unique within a test. The "Pedido creado" toast is asserted to make sure
     * the order reached the server instead of being queued locally.
     */
    private suspend fun storeOrder(name: String, vararg lines: CartLine): OrderSummary {
        val toast = mutableStateOf<String?>(null)
        CreateOrderTask(base, boot, "biz-1", name, "+56911112222", "Av. Siempre Viva 123", "", "cash", lines.toList(), {}, toast, mutableStateOf(true)).run()
        assertEquals("Pedido creado", toast.value)
        return ErpApi.fetchOrders(base, null, token, "biz-1").let { apiJson.decodeFromString(ErpOrdersResponse.serializer(), it) }
            .orders.first { it.customerName == name }
    }

    /**
     * Writes the order straight into the server's "orders" collection, bypassing the create
     * endpoint, so no numbering or total calculation runs for it.
     */
    private fun marketplaceOrder(id: String, source: String = "uber_eats", status: String = "PENDING") {
        server.state.insert("orders", JsonObject(mapOf(
            "id" to JsonPrimitive(id), "businessId" to JsonPrimitive("biz-1"), "source" to JsonPrimitive(source),
            "customerName" to JsonPrimitive("Cliente Uber"), "orderNumber" to JsonPrimitive("UE-$id"), "status" to JsonPrimitive(status),
            "totalCents" to JsonPrimitive(990_000), "createdAt" to JsonPrimitive("2026-01-01T12:00:00Z"),
        )))
    }

    /**
     * The raw server record, not the API view; the !! fails the test at once if the id is missing.
     */
    private fun stored(id: String) = server.state.byId("orders", id)!!

    /**
     * Re-fetches the order through the API, so each action gets its current status instead of a
     * summary captured before an earlier change.
     */
    private suspend fun current(id: String): OrderSummary =
        apiJson.decodeFromString(ErpOrdersResponse.serializer(), ErpApi.fetchOrders(base, null, token, "biz-1")).orders.first { it.id == id }

    @Test
    fun `Pedidos lists the orders with their summary, filters them and opens one to advance it`() = runComposeUiTest {
        // runBlocking returns the last expression, so order is the second order created, the one
        // advanced to paid further down.
        val order = runBlocking {
            storeOrder("Ana", CartLine("inventory", "inv-1", "Café", 150_000, 2))
            storeOrder("Bruno", CartLine("inventory", "inv-2", "Té", 100_000, 1))
        }
        // Bootstrap is reloaded after the orders exist so the screen starts with both of them.
        val fresh = runBlocking { ErpApi.loadBootstrap(base, token, boot.login, "biz-1") }
        setContent { OrdersScreen(base, fresh, "biz-1", onBack = {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Total 2 · Pendientes 2", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("#1 · Ana").assertExists()
        // Selecting the paid filter while no order is paid is expected to hide the second order's
        // row.
        onNodeWithText("Pagado").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("#2 · Bruno")).fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Todos").performClick()
        onNodeWithText("#2 · Bruno").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("x1 Té", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The advance button in the opened order is expected to move it from PENDING to PAID on
        // the server, which the summary then shows as one paid order.
        onNodeWithText("→ Pagado").performClick()
        waitUntil(timeoutMillis = 10_000) { stored(order.id).str("status") == "PAID" }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Pagados 1", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `a store order advances through every status and a marketplace order skips PAID`() = runBlocking {
        val order = storeOrder("Ana", CartLine("inventory", "inv-1", "Café", 150_000, 1))
        marketplaceOrder("mk-1")
        val toast = mutableStateOf<String?>(null)
        val loading = mutableStateOf<String?>(null)
        // coroutineScope waits for every coroutine launched in it, so any work AdvanceOrderStatus
        // starts in this scope is finished before the status is read.
        suspend fun advance(id: String, marketplace: Boolean) = coroutineScope {
            AdvanceOrderStatus(current(id), marketplace, "biz-1", this, base, boot, {}, loading, toast)()
        }
        // Four advances from PENDING are expected to walk PAID, IN_PROGRESS, READY, FULFILLED in
        // that order.
        val seen = (1..4).map { advance(order.id, false); stored(order.id).str("status") }
        assertEquals(listOf("PAID", "IN_PROGRESS", "READY", "FULFILLED"), seen)
        // A fifth advance on a FULFILLED order must add no history entry: after four transitions
        // the history holds five entries, so size minus one stays at four.
        advance(order.id, false)
        assertEquals(4, stored(order.id)["statusHistory"]!!.jsonArray.size - 1)

        // A marketplace order is expected to go from PENDING straight to IN_PROGRESS, skipping
        // PAID, with a toast naming the marketplace step.
        advance("mk-1", true)
        assertEquals("IN_PROGRESS", stored("mk-1").str("status"))
        assertEquals("Uber → En preparación", toast.value)
    }

    @Test
    fun `a store order cancels at once and a marketplace order only with a reason`() = runBlocking {
        val order = storeOrder("Ana", CartLine("inventory", "inv-1", "Café", 150_000, 1))
        marketplaceOrder("mk-1")
        val toast = mutableStateOf<String?>(null)
        val loading = mutableStateOf<String?>(null)
        // pending, reason and detail start filled, with a preselected reason and the text "viejo",
        // so the test can show that the marketplace branch resets them.
        val pending = mutableStateOf<OrderSummary?>(null)
        val reason = mutableStateOf<UberCancellationReason?>(uberCancellationReasons.first())
        val detail = mutableStateOf("viejo")
        coroutineScope {
            // With the first argument false the store order is cancelled at once; with true the
            // marketplace order stays PENDING and is only parked in pending, with reason and
            // detail cleared for the reason dialog.
            UberCancellationAction(false, current(order.id), "biz-1", pending, reason, detail, mutableStateOf(false), this, toast, base, boot, {}, loading)()
            UberCancellationAction(true, current("mk-1"), "biz-1", pending, reason, detail, mutableStateOf(false), this, toast, base, boot, {}, loading)()
        }
        assertEquals("CANCELLED", stored(order.id).str("status"))
        assertEquals("PENDING", stored("mk-1").str("status"))
        assertEquals("mk-1", pending.value?.id)
        assertNull(reason.value)
        assertEquals("", detail.value)

        // Sends the parked order with a reason code and a detail; single() also checks that
        // exactly one marketplace status change was recorded, so cancelling the store order
        // recorded none.
        coroutineScope { submitCancellation(this, toast, base, boot, {}, loading, pending.value!!, "KITCHEN_CLOSED", "Cerramos antes") }
        assertEquals("CANCELLED", stored("mk-1").str("status"))
        val change = server.state.all("marketplaceStatusChanges").single()
        assertEquals("KITCHEN_CLOSED", change.str("reason"))
        assertEquals("Cerramos antes", change.str("reasonDetail"))
    }

    @Test
    fun `a new store order gets its total and number, and without the server it is queued and replayed`() = runBlocking {
        // Total expected: 2 × 150,000 + 1 × 250,000 = 550,000 cents, and the first order gets
        // number "1".
        val order = storeOrder("Ana", CartLine("inventory", "inv-1", "Café", 150_000, 2), CartLine("prepared", "p-1", "Queque", 250_000, 1))
        assertEquals(550_000, order.totalCents)
        assertEquals("1", order.orderNumber)
        assertEquals("PENDING", order.status)

        // Binds a free port and closes it right away, so the address below very likely refuses
        // connections and sends the task down its offline path.
        val closed = ServerSocket(0).use { it.localPort }
        val toast = mutableStateOf<String?>(null)
        // With the server unreachable the order is expected to be kept locally under an id
        // starting with "local-" and one outbox entry is added.
        CreateOrderTask("localhost:$closed", boot, "biz-1", "Bruno", "", "", "", "card", listOf(CartLine("inventory", "inv-2", "Té", 100_000, 3)), {}, toast, mutableStateOf(true)).run()
        val local = LocalPendingOrders.all().single()
        assertTrue(local.id.startsWith("local-"))
        assertEquals(1, OutboxStore.pendingCount())

        // Flushes against the live server and polls every 100 ms until the outbox is empty.
        OutboxWorker.flush(base, token)
        while (OutboxStore.pendingCount() > 0) delay(100)
        // The replayed order is found by clientOrderId, which carries the local id; it gets number
        // "2" after the first order, and its total is 3 × 100,000 = 300,000 cents.
        val replayed = server.state.find("orders") { it.str("clientOrderId") == local.id }!!
        assertEquals("Bruno", replayed.str("customerName"))
        assertEquals("2", replayed.str("orderNumber"))
        assertEquals(300_000L, replayed.str("totalCents")!!.toLong())
    }

    @Test
    fun `the comanda and the order label go to the configured printer, and a missing printer is reported`() = runBlocking {
        val order = storeOrder("Ana", CartLine("inventory", "inv-1", "Café", 150_000, 2))
        val toast = mutableStateOf<String?>(null)
        // No printer: none configured, none paired (other tests may have set one in this JVM).
        PrintSettings.setPrinter(PrintJobType.BOLETA, "", "")
        // Clears every key in the "velnevex" user preference node, so a printer saved there
        // earlier in the JVM is gone as well.
        java.util.prefs.Preferences.userRoot().node("velnevex").clear()
        BluetoothPrinterManager.disconnect()
        PrintJobs.noteConnection(null)
        // With no printer from any source, printing the ticket is expected to fail with this toast
        // instead of throwing.
        coroutineScope { PrintOrder(this, toast)(order) }
        assertEquals("No se pudo imprimir la comanda. Revisa la impresora configurada.", toast.value)

        // The label bytes are read as text and must start with a size line of 50 by 30 mm and hold
        // the quoted customer name, "Pedido 1" and the total 2 × 150,000 = 300,000 formatted as
        // currency; the label is passed as the failure message so a mismatch prints it.
        val label = String(orderLabelBytes(order, StickerProfileData(name = "Pedido", widthMm = 50, heightMm = 30)))
        assertTrue(label.startsWith("SIZE 50 mm,30 mm"), label)
        assertTrue(label.contains("\"Ana\"") && label.contains("Pedido 1") && label.contains(formatCurrency(300_000)), label)
    }

    @Test
    fun `the KDS shows each zone's orders and advances them`() = runComposeUiTest {
        // Creates the zone "Barra" with station key BAR before the order so that the bracketed tag
        // in the notes can match it.
        runBlocking { ErpApi.createKdsZone(base, token, "biz-1", "Barra", "BAR") }
        val order = runBlocking {
            val toast = mutableStateOf<String?>(null)
            CreateOrderTask(base, boot, "biz-1", "Mesa 4", "", "", "Enviado a cocina [Barra]", "PENDIENTE",
                listOf(CartLine("prepared", "p-1", "Pisco sour", 450_000, 2)), {}, toast, mutableStateOf(true)).run()
            // The seeded server has no orders and setUp creates none, so the order just created is
            // the only one.
            server.state.all("orders").single()
        }
        setContent { KdsScreen(base, boot, "biz-1") }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Barra")).fetchSemanticsNodes().isNotEmpty() }
        // Until the new zone's tab is picked, the zone shown has no orders.
        onNodeWithText("Sin pedidos en esta zona.").assertExists()
        onNodeWithText("Barra").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Mesa 4", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("x2 Pisco sour").assertExists()
        // Preparing is expected to set the order to IN_PROGRESS on the server, after which the
        // card offers the next step.
        onNodeWithText("Preparar").performClick()
        waitUntil(timeoutMillis = 10_000) { server.state.byId("orders", order.str("id"))!!.str("status") == "IN_PROGRESS" }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Listo")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `KDS zones are created, renamed with their station, deactivated and deleted`() = runBlocking {
        val zones = mutableStateOf<List<KdsZoneConfig>>(emptyList())
        val saving = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val showAdd = mutableStateOf(true)
        // No station is given, so the zone is expected to get the station key COCINA; on success
        // the add form's flag is set to false.
        CreateZone(saving, error, base, token, "biz-1", "Cocina fría", null, zones, showAdd)()
        assertEquals(listOf("Cocina fría" to "COCINA"), zones.value.map { it.name to it.stationFilter })
        assertEquals(false, showAdd.value)

        val editing = mutableStateOf<KdsZoneConfig?>(zones.value.single())
        // Saving renames the zone and changes its station, and clears editing to close the edit
        // form.
        saveKdsZone(saving, error, base, token, "biz-1", zones.value.single(), "Barra", "BAR", zones, editing)
        assertEquals(listOf("Barra" to "BAR"), zones.value.map { it.name to it.stationFilter })
        assertNull(editing.value)

        // The zone starts active and this action is expected to leave it inactive.
        coroutineScope { UpdateZoneAction(this, saving, error, base, token, "biz-1", zones.value.single(), zones)() }
        assertEquals(false, zones.value.single().isActive)
        // Deletion must remove the zone from the local list and from the server.
        coroutineScope { DeleteZoneAction(this, saving, error, base, token, "biz-1", zones.value.single(), zones)() }
        assertEquals(emptyList<KdsZoneConfig>(), zones.value)
        assertTrue(server.state.all("kdsZones").isEmpty())

        // A name made only of a space is rejected with an error mentioning "nombre", even with a
        // valid station given.
        CreateZone(saving, error, base, token, "biz-1", " ", "BAR", zones, showAdd)()
        assertTrue(error.value.orEmpty().contains("nombre"), error.value)
    }

    @Test
    fun `a new marketplace order raises the alert, the orders already there do not`() = runBlocking {
        marketplaceOrder("mk-old")
        storeOrder("Ana", CartLine("inventory", "inv-1", "Café", 150_000, 1))
        // Each call hands the alerts object a freshly loaded order list for the business.
        suspend fun load() = MarketplaceAlerts.onOrdersLoaded(ErpApi.loadBootstrap(base, token, boot.login, "biz-1").orders.orders, "biz-1")
        // The first load only records the orders already there, including the pending marketplace
        // one, so no alert is raised; a second load with nothing new keeps it that way.
        load()
        assertNull(MarketplaceAlerts.activeAlert.value)
        load()
        assertNull(MarketplaceAlerts.activeAlert.value)

        // One new pending marketplace order and one new store order arrive together; only the
        // marketplace one is expected to raise the alert.
        marketplaceOrder("mk-new", source = "rappi", status = "PENDING")
        storeOrder("Bruno", CartLine("inventory", "inv-1", "Café", 150_000, 1))
        load()
        assertEquals("mk-new", MarketplaceAlerts.activeAlert.value?.id)
        // After acknowledging, loading the same orders again must not raise that alert a second
        // time.
        MarketplaceAlerts.acknowledgeActiveAlert()
        load()
        assertNull(MarketplaceAlerts.activeAlert.value)
    }

    @Test
    fun `an Uber Eats store is listed, paused and put back online`() = runBlocking {
        // The connected store row is inserted straight into server state; its operational status
        // is not part of the three-field store value compared below.
        server.state.insert("uberEatsStores", JsonObject(mapOf(
            "businessId" to JsonPrimitive("biz-1"), "storeId" to JsonPrimitive("ue-1"), "name" to JsonPrimitive("Comercio Demo Centro"),
            "status" to JsonPrimitive("ACTIVE"), "operationalStatus" to JsonPrimitive("ONLINE"),
        )))
        val store = ErpApi.getUberEatsConnectedStores(base, token, "biz-1").single()
        assertEquals(UberEatsConnectedStore("ue-1", "Comercio Demo Centro", "ACTIVE"), store)
        val busy = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val notice = mutableStateOf<String?>(null)
        val statuses = mutableStateOf<Map<String, UberEatsStoreOperationalStatus>>(emptyMap())
        // Refreshing fills the statuses map under the store's id with what the server reports.
        refreshUberEatsStoreStatus(store, base, token, "biz-1", busy, error, notice, statuses)
        assertEquals("ONLINE", statuses.value["ue-1"]?.status)

        // Pausing sets the store OFFLINE, and the next refresh returns the status together with
        // the pause reason text.
        updateUberEatsStoreStatus(store, base, token, "biz-1", UberEatsRequestedStoreStatus.OFFLINE, busy, error, notice, statuses)
        refreshUberEatsStoreStatus(store, base, token, "biz-1", busy, error, notice, statuses)
        assertEquals(UberEatsStoreOperationalStatus("OFFLINE", "Pausado temporalmente desde Teldarix ERP"), statuses.value["ue-1"])
        updateUberEatsStoreStatus(store, base, token, "biz-1", UberEatsRequestedStoreStatus.ONLINE, busy, error, notice, statuses)
        refreshUberEatsStoreStatus(store, base, token, "biz-1", busy, error, notice, statuses)
        assertEquals("ONLINE", statuses.value["ue-1"]?.status)
        assertNull(error.value)

        // A store id the server doesn't know leaves an error containing "no encontrada".
        refreshUberEatsStoreStatus(store.copy(storeId = "otra"), base, token, "biz-1", busy, error, notice, statuses)
        assertTrue(error.value.orEmpty().contains("no encontrada"), error.value)
    }

    @Test
    fun `the order summary counts by status`() = runBlocking {
        val a = storeOrder("Ana", CartLine("inventory", "inv-1", "Café", 150_000, 1))
        val b = storeOrder("Bruno", CartLine("inventory", "inv-1", "Café", 150_000, 1))
        val c = storeOrder("Carla", CartLine("inventory", "inv-1", "Café", 150_000, 1))
        storeOrder("Diego", CartLine("inventory", "inv-1", "Café", 150_000, 1))
        // Of four orders, three are moved to PAID, FULFILLED and CANCELLED, leaving one pending;
        // the cancelled one is counted only in the total.
        ErpApi.updateOrderStatus(base, token, a.id, "PAID")
        ErpApi.updateOrderStatus(base, token, b.id, "FULFILLED")
        ErpApi.updateOrderStatus(base, token, c.id, "CANCELLED")
        val summary = apiJson.decodeFromString(ErpOrdersResponse.serializer(), ErpApi.fetchOrders(base, null, token, "biz-1")).summary
        assertEquals(OrdersSummaryBlock(total = 4, pending = 1, paid = 1, fulfilled = 1), summary)
    }

    @Test
    fun `a KDS order takes its zone from the notes tag, its table from the name and its status from the server`() {
        val zones = listOf(KdsZoneConfig(id = "z1", name = "Barra", stationFilter = "BAR"))
        // The tag "[barra]" matches the zone "Barra" despite the case, the table number is taken
        // from the digits in "Mesa 7", the channel label from the source, and READY maps to LISTO.
        val tagged = kdsOrderFrom(
            OrderSummary("o1", customerName = "Mesa 7", notes = "Enviado a cocina [barra]", status = "READY", source = "rappi"), zones, 1_000L,
        )!!
        assertEquals(listOf("BAR", "7", "Rappi"), listOf(tagged.stationKey, tagged.tableNumber, tagged.channel))
        assertEquals(KdsOrderStatus.LISTO, tagged.status)
        // With no tag the order falls to COCINA, with an empty table number and channel "Local";
        // PAID maps to PENDIENTE.
        val plain = kdsOrderFrom(OrderSummary("o2", customerName = "Ana", status = "PAID"), zones, 1_000L)!!
        assertEquals(listOf("COCINA", "", "Local"), listOf(plain.stationKey, plain.tableNumber, plain.channel))
        assertEquals(KdsOrderStatus.PENDIENTE, plain.status)
        // A tag naming no configured zone also falls back to COCINA, and a cancelled order is left
        // off the display entirely.
        assertEquals("COCINA", kdsOrderFrom(OrderSummary("o3", notes = "[Terraza]"), zones, 0L)!!.stationKey)
        assertNull(kdsOrderFrom(OrderSummary("o4", status = "CANCELLED"), zones, 0L))
    }

    @Test
    fun `automatic timing advances an order only when its step is on and its minutes have passed`() {
        // The third argument of autoNextKdsStatus is measured against updatedAt, here 0.
        val order = KdsLocalOrder(OrderSummary("o1"), status = KdsOrderStatus.PREPARANDO, updatedAt = 0L)
        val timing = KdsAutoTiming(autoPreparingToReady = true, preparingMinutes = 15)
        // With 15 minutes set, 899,999 ms is one short and gives nothing, while exactly 900,000 ms
        // advances to LISTO.
        assertNull(autoNextKdsStatus(order, timing, 15 * 60_000L - 1))
        assertEquals(KdsOrderStatus.LISTO, autoNextKdsStatus(order, timing, 15 * 60_000L))
        // No step applies when the preparing step is switched off, when the order is still
        // PENDIENTE with only that step on, or when it is already ENTREGADO, even with the
        // ready-to-fulfilled step on and an hour passed.
        assertNull(autoNextKdsStatus(order, timing.copy(autoPreparingToReady = false), 60 * 60_000L))
        assertNull(autoNextKdsStatus(order.copy(status = KdsOrderStatus.PENDIENTE), timing, 60 * 60_000L))
        assertNull(autoNextKdsStatus(order.copy(status = KdsOrderStatus.ENTREGADO), timing.copy(autoReadyToFulfilled = true), 60 * 60_000L))
    }
}
