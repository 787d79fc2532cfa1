/*
 * Checks the table-service side: the floor map and editor, kitchen (KDS) orders, table charges and
 * reservations, plus the pure helpers behind them. setUp clears the local pending orders and the
 * outbox, signs in and loads the biz-1 bootstrap into boot, whose token the ErpApi calls reuse. UI
 * tests reload the bootstrap after seeding so the screen sees the new table or product. The other
 * tests call the screens' top-level functions directly, passing MutableState holders in place of
 * composable state. They then check both those holders and the records stored on the server.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

@OptIn(ExperimentalTestApi::class)
class TablesTest {
    /**
     * Started when the test instance is created and stopped in tearDown.
     */
    private val server = startTestServer()
    private val base get() = "localhost:${server.port}"
    /**
     * Set in setUp. token and every server call below depend on it, so it must not be read before
     * setUp has run.
     */
    private lateinit var boot: ErpBootstrap
    private val token get() = boot.login.accessToken

    @BeforeEach
    fun setUp() = runBlocking {
        LocalPendingOrders.clear()
        // Removes every queued outbox entry so that nothing from an earlier test is left waiting.
        OutboxStore.all().forEach { OutboxStore.remove(it.id) }
        val login = ErpApi.login(base, SEED_EMAIL, SEED_PASSWORD)
        boot = ErpApi.loadBootstrap(base, login.accessToken, login, "biz-1")
    }

    @AfterEach
    fun tearDown() {
        server.stop()
        SessionManager.clearSession()
    }

    /**
     * Adds a draft with a local "draft-<name>" id to the state and lets createTableFromCanvas
     * create the table on the server and update the list. It then returns the entry found by name,
     * which by then carries the server's tbl-… id. Names must be unique within a test, since the
     * lookup takes the first match.
     */
    private suspend fun newTable(tables: MutableState<List<CanvasTable>>, name: String, x: Float): CanvasTable {
        val draft = CanvasTable(id = "draft-$name", name = name, x = x, y = 40f, chairs = TableChairLayout(1, 1, 1, 1))
        tables.value = tables.value + draft
        createTableFromCanvas(base, boot, "biz-1", draft, {}, tables, mutableStateOf(emptyMap()), mutableStateOf(null),
            mutableStateOf(1), mutableStateOf(""), mutableStateOf(true))
        return tables.value.first { it.name == name }
    }

    @Test
    fun `the floor map opens a table, adds a kitchen dish and marks the table occupied`() = runComposeUiTest {
        server.state.insert("products", JsonObject(mapOf("id" to JsonPrimitive("pp-1"), "businessId" to JsonPrimitive("biz-1"),
            "name" to JsonPrimitive("Lomo"), "salePriceCents" to JsonPrimitive(890_000), "status" to JsonPrimitive("ACTIVE"))))
        // Named "9", so the map tags it table-9. It is created before the fresh bootstrap so the
        // screen receives it together with product pp-1.
        val t = runBlocking { ErpApi.createTable(base, token, "biz-1", null, "9", 4, "medium", 40f, 40f) }
        val fresh = runBlocking { ErpApi.loadBootstrap(base, token, boot.login, "biz-1") }
        setContent { TableMapScreen(base, fresh, "biz-1", onRefresh = {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(androidx.compose.ui.test.hasText("Disponible")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("table-9").performClick()
        onNodeWithText("Agregar producto").performClick()
        onNodeWithTag("add-Lomo").performClick()
        onNodeWithText("Listo").performClick()
        // Adding the dish and closing the picker turns the table Ocupada on screen. The server's
        // OCCUPIED status is polled separately, since it may be written after the screen changes.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(androidx.compose.ui.test.hasText("Ocupada")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(formatCLP(890_000)).assertExists()
        waitUntil(timeoutMillis = 5_000) { (server.state.byId("tables", t.id)!!["status"] as JsonPrimitive).content == "OCCUPIED" }
    }

    @Test
    fun `a width typed in the table editor is saved as typed`() = runComposeUiTest {
        val t = runBlocking { ErpApi.createTable(base, token, "biz-1", null, "9", 4, "medium", 40f, 40f) }
        val fresh = runBlocking { ErpApi.loadBootstrap(base, token, boot.login, "biz-1") }
        setContent { TableMapScreen(base, fresh, "biz-1", onRefresh = {}) }
        onNodeWithTag("edit-mode").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("table-9")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("table-9").performClick()
        onNodeWithText("Medida libre").performClick()
        // The replacement leaves "1" in the Ancho field and the input appends "20", giving "120",
        // which must reach the server as 120.0.
        onNode(hasSetTextAction() and hasText("Ancho")).performTextReplacement("1")
        onNode(hasSetTextAction() and hasText("Ancho")).performTextInput("20")
        onNodeWithText("Guardar mesa").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { (server.state.byId("tables", t.id)!!["width"] as? JsonPrimitive)?.content?.toDouble() == 120.0 }
    }

    @Test
    fun `the floor editor creates tables, moves them and saves the plan, all read back from the server`() = runBlocking {
        val tables = mutableStateOf<List<CanvasTable>>(emptyList())
        val t1 = newTable(tables, "Mesa 1", 40f)
        newTable(tables, "Mesa 2", 160f)
        assertTrue(t1.id.startsWith("tbl-"))
        // Moves Mesa 1 from (40, 40) to (300, 220). Mesa 2 stays at (160, 40), as the sorted
        // comparison below expects.
        saveTablePosition(base, boot, t1.id, "biz-1", 300f, 220f)
        val plan = FloorConfig(zones = listOf("Salón", "Terraza"), wallSegments = listOf(WallSegmentDto("w1", 0f, 0f, 200f, 0f, 6f)))
        ErpApi.saveFloorConfig(base, token, "biz-1", plan)
        // Reloads positions from the server into tables, so the assertion checks what was saved
        // rather than the local edit.
        refreshTableLocals(tables, base, boot, "biz-1")
        assertEquals(listOf(300f to 220f, 160f to 40f), tables.value.sortedBy { it.name }.map { it.x to it.y })
        val fresh = ErpApi.loadBootstrap(base, token, boot.login, "biz-1")
        assertEquals(2, fresh.overview.tables.size)
        assertEquals(listOf("Salón", "Terraza"), fresh.overview.floorConfig?.zones)
        assertEquals(200f, fresh.overview.floorConfig?.wallSegments?.single()?.x2)
    }

    @Test
    fun `sending a table to the kitchen creates a KDS order, resending replaces it and a refused resend leaves it unsent`() = runBlocking {
        val tables = mutableStateOf<List<CanvasTable>>(emptyList())
        val t = newTable(tables, "Mesa 5", 40f)
        val orders = mutableStateOf(mapOf(t.id to TableOrder(tableId = t.id, kdsOrderId = null, items = listOf(
            TableOrderItem("pp-1", "Lomo", 890_000, 1, source = "prepared"),
            TableOrderItem("inv-1", "Bebida", 150_000, 2, source = "inventory"),
        ))))
        // Of the two items, only the prepared Lomo goes to the kitchen. The order is named "Mesa "
        // plus the table name, and its notes list the zone names in brackets.
        sendOrderToKitchen(orders.value[t.id]!!, base, boot, mutableStateOf(listOf(KdsZoneConfig(name = "Cocina"))), "biz-1", t.id, tables, {}, orders)
        val first = orders.value[t.id]!!
        assertTrue(first.sentToKitchen)
        val kds = ErpApi.fetchOrders(base, token, "biz-1")!!.orders
        assertEquals(listOf("Lomo"), kds.single().items.map { it.productName })
        assertEquals("Mesa Mesa 5", kds.single().customerName)
        assertEquals("Enviado a cocina [Cocina]", kds.single().notes)
        // Resending cancels the first KDS order and creates another, so fetchOrders then lists
        // only the new one.
        sendOrderToKitchen(first, base, boot, mutableStateOf(emptyList()), "biz-1", t.id, tables, {}, orders)
        assertEquals("CANCELLED", server.state.byId("orders", first.kdsOrderId)!!["status"]!!.let { (it as JsonPrimitive).content })
        assertEquals(orders.value[t.id]!!.kdsOrderId, ErpApi.fetchOrders(base, token, "biz-1")!!.orders.single().id)
        // A resend whose new order the server refuses leaves the table unsent and off the cancelled ticket.
        sendOrderToKitchen(orders.value[t.id]!!, base, boot, mutableStateOf(emptyList()), "biz-9", t.id, tables, {}, orders)
        assertNull(orders.value[t.id]!!.kdsOrderId)
        assertFalse(orders.value[t.id]!!.sentToKitchen)
    }

    @Test
    fun `charging a table by dish records the sale, frees the table and fulfils its kitchen order`() = runBlocking {
        val tables = mutableStateOf<List<CanvasTable>>(emptyList())
        val t = newTable(tables, "Mesa 7", 40f)
        markTableOccupied(base, boot, t.id, "biz-1")
        val orders = mutableStateOf(mapOf(t.id to TableOrder(tableId = t.id, kdsOrderId = null, items = listOf(
            TableOrderItem("pp-1", "Lomo", 890_000, 1, source = "prepared"),
            TableOrderItem("pp-2", "Pastel", 750_000, 2, source = "prepared"),
        ))))
        sendOrderToKitchen(orders.value[t.id]!!, base, boot, mutableStateOf(emptyList()), "biz-1", t.id, tables, {}, orders)
        val kdsId = orders.value[t.id]!!.kdsOrderId!!
        // Charges by dish: 890 000 + 2 × 750 000 = 2 390 000 cents. Afterwards the table's order
        // is gone from the map, the table is AVAILABLE again and its KDS order is FULFILLED.
        runTableSale("dish", 0, orders.value[t.id], tables, t.id, base, boot, "biz-1", "", "EFECTIVO", "Comercio Demo", orders)
        assertNull(orders.value[t.id])
        val sale = server.state.inBusiness("sales", "biz-1").single()
        assertEquals(2_390_000L, (sale["totalCents"] as JsonPrimitive).content.toLong())
        assertEquals("AVAILABLE", (server.state.byId("tables", t.id)!!["status"] as JsonPrimitive).content)
        assertEquals("FULFILLED", (server.state.byId("orders", kdsId)!!["status"] as JsonPrimitive).content)
    }

    @Test
    fun `a table charge the server refuses fails and records no sale`() = runBlocking {
        val tables = mutableStateOf<List<CanvasTable>>(emptyList())
        val t = newTable(tables, "Mesa 9", 40f)
        // biz-none is unknown to the server, so the charge throws ApiException, which runCatching
        // captures, and no sale is stored.
        val charged = runCatching { runTableSale("amount", 100_000, null, tables, t.id, base, boot, "biz-none", "", "EFECTIVO", "Comercio Demo", mutableStateOf(emptyMap())) }
        assertTrue(charged.exceptionOrNull() is ApiException)
        assertTrue(server.state.all("sales").isEmpty())
    }

    @Test
    fun `reservations are created, advanced and deleted`() = runBlocking {
        val list = mutableStateOf<List<ErpReservationInfo>>(emptyList())
        val toast = mutableStateOf<Pair<String, Boolean>?>(null)
        val err = mutableStateOf<String?>(null)
        val day = LocalDate.of(2026, 12, 20)
        for ((title, from, to) in listOf(Triple("Cumple", 12, 14), Triple("Almuerzo", 13, 15))) {
            // Creates two reservations on the same day, 12–14 and 13–15. Each save refreshes list,
            // which keeps creation order.
            saveReservation(mutableStateOf(false), mutableStateOf(null), base, token, "biz-1", mapOf(
                "title" to title, "startsAt" to reservationIso(day, LocalTime.of(from, 0)), "endsAt" to reservationIso(day, LocalTime.of(to, 0)),
            ), toast, list, err, mutableStateOf(true))
        }
        assertEquals(listOf("Cumple", "Almuerzo"), list.value.map { it.title })
        val cumple = list.value.first { it.title == "Cumple" }
        // Cumple advances one step from its initial status to CONFIRMED. Deleting Almuerzo then
        // leaves Cumple alone in the list and sets the toast checked below.
        changeReservationStatus(base, token, "biz-1", cumple.id, nextReservationStatus(cumple.status)!!, list, toast, err)
        deleteReservationAndRefresh(base, token, "biz-1", list.value.first { it.title == "Almuerzo" }.id, list, toast, err)
        assertEquals(listOf("Cumple" to "CONFIRMED"), list.value.map { it.title to it.status })
        assertEquals("Reserva eliminada" to false, toast.value)
    }

    @Test
    fun `a group is the root table and every table merged into it`() {
        val tables = mutableStateOf(listOf(
            CanvasTable("a", "A"), CanvasTable("b", "B", mergedIntoId = "a"), CanvasTable("c", "C", mergedIntoId = "a"), CanvasTable("d", "D"),
        ))
        // b and c point at root a through mergedIntoId, so asking from a member or from the root
        // gives the same three ids. d is unmerged and forms its own group.
        assertEquals(setOf("a", "b", "c"), groupIdsFor(tables, "b"))
        assertEquals(setOf("a", "b", "c"), groupIdsFor(tables, "a"))
        assertEquals(setOf("d"), groupIdsFor(tables, "d"))
    }

    @Test
    fun `positions snap to the nearest grid step, no step leaves them`() {
        // Rounds to the nearest multiple of the step: 49 / 20 = 2.45 → 2 → 40, and 51 / 20 = 2.55
        // → 3 → 60. A step of 0 returns the value unchanged.
        assertEquals(40f, snapToGrid(49f, 20f))
        assertEquals(60f, snapToGrid(51f, 20f))
        assertEquals(33.3f, snapToGrid(33.3f, 0f))
    }

    @Test
    fun `statuses have their colours and a custom status from the plan overrides label and colours`() {
        assertEquals(Color(0xFFC62828), statusColorFor(TableStatus.OCCUPIED))
        assertEquals(Color(0xFF378ADD), statusColorFor(TableStatus.AVAILABLE))
        val overrides = listOf(StatusOverrideDto("t1", "VIP", "Mesa VIP", "#FFF1C4", "#C9A227"))
        val custom = customStatusFor("t1", overrides, TableStatus.AVAILABLE)!!
        assertEquals("Mesa VIP", custom.label)
        // Hex colours in #RRGGBB form become ARGB longs with full alpha, so "#FFF1C4" becomes
        // 0xFFFFF1C4.
        assertEquals(0xFFFFF1C4L, custom.bgColor)
        assertEquals(0xFFC9A227L, custom.accentColor)
        // A colour that is not a hex value keeps the custom label but falls back to the status's
        // default background. A table with no override gets null.
        val noColour = customStatusFor("t1", listOf(StatusOverrideDto("t1", "LIMPIEZA", color = "rojo")), TableStatus.SOON)!!
        assertEquals("LIMPIEZA", noColour.label)
        assertEquals(TableStatus.SOON.defaultBg, noColour.bgColor)
        assertNull(customStatusFor("t2", overrides, TableStatus.AVAILABLE))
    }

    @Test
    fun `a split charge gives equal whole-peso parts that add up to the total`() {
        assertEquals(listOf(1_640_000L), splitChargeCents(1_640_000, 1))
        // 1 640 000 / 3 = 546 666.67 cents. The parts round to whole pesos, 546 700, and the last
        // part takes the rest: 1 640 000 − 2 × 546 700 = 546 600.
        assertEquals(listOf(546_700L, 546_700L, 546_600L), splitChargeCents(1_640_000, 3))
        // A total that is not a whole number of pesos still splits into parts that sum exactly to
        // it.
        assertEquals(1_000_050L, splitChargeCents(1_000_050, 4).sum())
    }

    @Test
    fun `a reservation advances pending, confirmed, in progress, completed and stops there`() {
        // COMPLETED and CANCELLED are final states with no next status.
        assertEquals(listOf("CONFIRMED", "IN_PROGRESS", "COMPLETED", null, null),
            listOf("PENDING", "CONFIRMED", "IN_PROGRESS", "COMPLETED", "CANCELLED").map { nextReservationStatus(it) })
    }

    @Test
    fun `overlapping reservations share the width side by side, separate ones take it whole`() {
        fun slot(id: String, from: Int, to: Int) = RsvSlot(ErpReservationInfo(id = id), LocalDateTime.of(2026, 1, 1, from, 0), LocalDateTime.of(2026, 1, 1, to, 0))
        // a (12–14) and b (13–15) overlap, so they share two columns. c (14–16) starts when a ends
        // and takes column 0, but still counts two columns because it overlaps b. d (17–18)
        // overlaps nothing and gets the whole width.
        val placed = layoutReservations(listOf(slot("a", 12, 14), slot("b", 13, 15), slot("c", 14, 16), slot("d", 17, 18)))
            .associate { it.slot.r.id to (it.col to it.cols) }
        assertEquals(mapOf("a" to (0 to 2), "b" to (1 to 2), "c" to (0 to 2), "d" to (0 to 1)), placed)
    }
}
