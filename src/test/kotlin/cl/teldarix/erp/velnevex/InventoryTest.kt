/*
 * Exercises the inventory functions against a test server, following each action's effects into
 * the server's rows and logged movements. The areas covered are product creation, offline queueing
 * through the outbox, barcode rules, edits and adjustments, counts and initial inventory, list
 * filtering and sorting, bulk scan and its draft, warehouses and purchases. Each InventoryTest
 * instance starts a server and logs in while it is constructed, so token is valid for that server
 * only. The actions are called directly with MutableState arguments, mirroring the dialogs'
 * fields. InventoryScreenTest instead opens App and works the inventory section through its tagged
 * nodes.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stub.buildOverview
import stub.double
import stub.long
import stub.jsonOf
import stub.str
import stub.without
import java.net.URI
import java.util.Base64

class InventoryTest {
    private val server = startTestServer()
    private val base = "localhost:${server.port}"
    private val token = runBlocking { ErpApi.login(base, SEED_EMAIL, SEED_PASSWORD).accessToken }
    private val biz = "biz-1"

    @AfterEach
    fun tearDown() = server.stop()

    /**
     * The actions read their inputs from MutableState, so every text argument is wrapped here.
     */
    private fun s(v: String) = mutableStateOf(v)
    /**
     * The !! makes a test fail at once if no item with that name exists.
     */
    private fun item(name: String) = server.state.find("inventory") { it.str("name") == name }!!
    private fun movements(name: String) = server.state.all("inventoryMovements").filter { it.str("itemName") == name }

    /** Runs saveNewProduct as the add dialog does; the error it leaves, if any. */
    private fun addItem(
        name: String, barcode: String = "", stock: String = "0", price: String = "1000", weighted: Boolean = false,
        upp: String = "1", ppc: String = "1", image: String = "", minStock: String = "0",
    ): String? = runBlocking {
        // Null after the call means the product was saved without error.
        val err = mutableStateOf<String?>(null)
        // Every call adds one "Caja" presentation of 6 units with its own barcode; the bulk scan
        // test scans that barcode. weighted switches both the "WEIGHT"/"UNIT" mode string and the
        // weighted flag.
        saveNewProduct(
            base, token, biz, {}, mutableStateOf(null), s(image), s(""), s(barcode), s(name), s(""), s("Bebidas"), s(""), s(""), s(""),
            s(price), s("500"), s("800"), s("6"), s(stock), s(minStock), s("unidad"), s(if (weighted) "WEIGHT" else "UNIT"), s("unidad"), s(""),
            s(upp), s(ppc), mutableStateOf(false), mutableStateOf(weighted), s("kg"),
            mutableStateOf(listOf(PackagePresentation("Caja", 6.0, "7800000000061", 5000))), s(""), s("1"), mutableStateOf(true), err,
        )
        err.value
    }

    @Test
    fun `an added item gets its stock, packs, presentations and image, and joins the catalog`() {
        // A data URL holding four known bytes, so the stored image can be compared byte for byte.
        val png = "data:image/png;base64," + Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3, 4))
        assertEquals(null, addItem("Bebida 6 pack", "7800000000017", "12", upp = "6", ppc = "4", image = png))
        val saved = item("Bebida 6 pack")
        assertEquals(12.0, saved.double("stock"))
        assertEquals(6L, saved["unitsPerPack"]!!.jsonPrimitive.long)
        // Takes the label of the first presentation from the serialized packages array.
        assertEquals("Caja", saved["packages"].toString().substringAfter("\"label\":\"").substringBefore('"'))
        val url = resolveProductImageUrl(InventoryItemSummary(imageUrl = saved.str("imageUrl")!!), base)
        // Fetching the resolved URL returns the same four bytes, so the data URL was decoded and
        // stored as the image.
        assertTrue(URI(url).toURL().readBytes().contentEquals(byteArrayOf(1, 2, 3, 4)))
        assertEquals("Bebida 6 pack", runBlocking { ErpApi.lookupBarcode(base, token, biz, "7800000000017") }?.name)
        // Creating an item with stock logs exactly one movement, of type INITIAL.
        assertEquals(listOf("INITIAL"), movements("Bebida 6 pack").map { it.str("type") })
    }

    @Test
    fun `an item added without the server is queued and replayed when it is back`() {
        val saved = mutableListOf<InventoryItemSummary>()
        val err = mutableStateOf<String?>(null)
        runBlocking {
            // Nothing listens on port 1, so the save cannot reach the server; it still hands the
            // item to the callback and leaves no error.
            saveNewProduct(
                "localhost:1", token, biz, { saved += it }, mutableStateOf(null), s(""), s(""), s("7800000000048"), s("Sin red"), s(""),
                s(""), s(""), s(""), s(""), s("990"), s(""), s(""), s(""), s("3"), s(""), s("unidad"), s("UNIT"), s("unidad"), s(""),
                s("1"), s("1"), mutableStateOf(false), mutableStateOf(false), s("kg"), mutableStateOf(emptyList()), s(""), s("1"),
                mutableStateOf(true), err,
            )
        }
        assertEquals(null, err.value)
        assertEquals(listOf("Sin red"), saved.map { it.name })
        assertTrue(OutboxStore.all().any { it.type == "inventory_create" })
        // Flushing against the live server replays the queued inventory_create.
        OutboxWorker.flush(base, token)
        // Waits up to 100 × 100 ms for the replayed item to appear on the server.
        repeat(100) { if (server.state.find("inventory") { it.str("name") == "Sin red" } == null) Thread.sleep(100) }
        assertEquals(3.0, item("Sin red").double("stock"))
        // The price typed as "990" is stored as 99000 cents, that is, times 100.
        assertEquals(99000L, item("Sin red").long("priceCents"))
        ConnectivityMonitor.markOnline()
    }

    @Test
    fun `a barcode already in use is refused, and generated barcodes skip the ones the client excludes`() {
        addItem("Primero", "7800000000017")
        // A second item with a barcode already in use is refused with an error message.
        assertTrue(addItem("Segundo", "7800000000017")!!.contains("ya está en uso"))
        addItem("Sin código")
        // An item added without a barcode still ends up with one stored, which the generated codes
        // below must avoid.
        val taken = item("Sin código").str("barcode")!!
        val first = runBlocking { ErpApi.generateInventoryBarcode(base, token, biz) }
        // Passing the first generated code in excludeBarcodes makes the next one differ from it.
        val next = runBlocking { ErpApi.generateInventoryBarcode(base, token, biz, excludeBarcodes = listOf(first)) }
        assertEquals(13, first.length)
        assertNotEquals(taken, first)
        assertNotEquals(first, next)
    }

    @Test
    fun `editing parses the numeric strings and setting the stock logs the difference`() {
        addItem("Arroz", stock = "3")
        val id = item("Arroz").str("id")!!
        // Only changed fields are returned: the unchanged name is dropped and the comma decimal
        // "7,5" becomes "7.5".
        val updates = inventoryEditUpdates(InventoryItemSummary(id = id, name = "Arroz", priceCents = 100000, stock = 3.0),
            mapOf("name" to "Arroz", "priceCents" to "199000", "stock" to "7,5"))
        assertEquals(mapOf("priceCents" to "199000", "stock" to "7.5"), updates)
        val edited = runBlocking { ErpApi.updateInventoryItem(base, token, biz, id, updates) }
        assertEquals(199000L, edited.priceCents)
        assertEquals(7.5, edited.stock)
        // Setting stock from 3 to 7.5 logs the difference, 4.5, as the last movement.
        assertEquals(4.5, movements("Arroz").last().double("quantity"))
    }

    @Test
    fun `quick adjustments move the stock and are logged with their notes`() {
        addItem("Azúcar", stock = "10")
        val summary = InventoryItemSummary(id = item("Azúcar").str("id")!!, name = "Azúcar")
        runBlocking {
            // From 10, +5 gives 15 and then -2 gives 13; drop(1) below skips the INITIAL movement.
            adjustStock(base, token, biz, summary, 5, s("compra"), {}, mutableStateOf(true))
            adjustStock(base, token, biz, summary, -2, s("merma"), {}, mutableStateOf(true))
        }
        assertEquals(13.0, item("Azúcar").double("stock"))
        assertEquals(listOf("compra" to 15.0, "merma" to 13.0), movements("Azúcar").drop(1).map { it.str("note") to it.double("resultingStock") })
    }

    @Test
    fun `a count sends only the differences, in batches of 500`() {
        // 501 items are stored with stock 1 and counted as 3. One more item is counted at its own
        // stock of 4.
        val items = (1..501).map { i ->
            server.state.insert("inventory", JsonObject(mapOf("id" to jsonOf("it-$i"), "businessId" to jsonOf(biz), "name" to jsonOf("P$i"), "stock" to jsonOf(1.0))))
            InventoryItemSummary(id = "it-$i", name = "P$i", stock = 1.0)
        } + InventoryItemSummary(id = "same", name = "Igual", stock = 4.0)
        val rows = items.associate { it.id to CountRowState(countedStock = if (it.id == "same") 4.0 else 3.0, note = "") }
        // countAdjustments leaves out the unchanged item, so 501 adjustments remain, one more than
        // a batch of 500.
        val adjustments = countAdjustments(items, rows)
        assertEquals(501, adjustments.size)
        val toast = mutableStateOf<Pair<String, Boolean>?>(null)
        val open = mutableStateOf(true)
        // The action object is built and then invoked; on success it closes the dialog and sets a
        // non-error toast with the count.
        runBlocking { ApplyInventoryCountAction(adjustments, base, token, biz, null, {}, open, toast, mutableStateOf(true))() }
        assertEquals("Conteo aplicado (501 ajustes)" to false, toast.value)
        assertFalse(open.value)
        assertTrue(server.state.all("inventory").filter { it.str("id")!!.startsWith("it-") }.all { it.double("stock") == 3.0 })
        assertEquals(501, server.state.all("inventoryMovements").count { it.str("type") == "COUNT" })
    }

    @Test
    fun `the initial inventory converts cases, packs and weight into units`() {
        val pack = InventoryItemSummary(id = "a", unitsPerPack = 6, packsPerCase = 12, stock = 0.0)
        val rows = mutableStateOf<Map<String, CountRowState>>(emptyMap())
        val row = CountRowState(countedStock = 0.0, note = "")
        // With 6 units per pack and 12 packs per case, 3 cases is 3 × 12 × 6 = 216 units.
        InitialInventoryCasesInput(12, pack, row, rows)("3")
        assertEquals(216.0, rows.value.getValue("a").totalUnits(6))
        // Entering 30 packs replaces the cases: 30 × 6 = 180 units, shown as 2 whole cases of 12.
        InitialInventoryPacksInput(12, pack, row, rows)("30")
        assertEquals(2, rows.value.getValue("a").countedCases)
        assertEquals(180.0, rows.value.getValue("a").totalUnits(6))
        // Input that is not a number leaves the stored packs at 30.
        InitialInventoryPacksInput(12, pack, row, rows)("x")
        assertEquals(30, rows.value.getValue("a").countedPacks)
        val bulk = InventoryItemSummary(id = "g", isWeighted = true, weightUnit = "kg", stock = 2.0)
        // The weighed item counted at "1,5" against a stock of 2.0 gives a delta of -0.5 in kg,
        // next to the pack item's 180 − 0 = 180.
        InitialInventoryWeightInput(bulk, row, rows)("1,5")
        val adjustment = countAdjustments(listOf(pack, bulk), rows.value)
        assertEquals(listOf(180.0, -0.5), adjustment.map { it.delta })
        assertEquals("kg", adjustment[1].unit)
    }

    @Test
    fun `the list filters by search, stock and loose weight, and sorts with favourites first`() {
        val items = listOf(
            InventoryItemSummary(id = "1", name = "banana", stock = 0.0, priceCents = 300, isWeighted = true, category = "Frutas"),
            InventoryItemSummary(id = "2", name = "Agua", stock = 2.0, minimumStock = 5.0, priceCents = 900, barcode = "780123"),
            InventoryItemSummary(id = "3", name = "Cafe", stock = 20.0, minimumStock = 5.0, priceCents = 500),
        )
        val none = mutableStateOf<Set<Any?>>(emptySet())
        val names = { f: StockFilter, sort: InventorySortOption, fav: MutableState<Set<Any?>>, q: String ->
            filterInventory(items, q, f, null, sort, fav, mapOf("Cafe" to 9.0, "Agua" to 1.0)).map { it.name }
        }
        // Alphabetical order ignores case, or lowercase "banana" would sort after "Cafe".
        assertEquals(listOf("Agua", "banana", "Cafe"), names(StockFilter.ALL, InventorySortOption.ALPHA_ASC, none, ""))
        // LOW holds Agua (2 under its minimum of 5) and the out-of-stock banana. OUT holds only
        // banana, and GRANEL only the weighed banana.
        assertEquals(listOf("Agua", "banana"), names(StockFilter.LOW, InventorySortOption.ALPHA_ASC, none, ""))
        assertEquals(listOf("banana"), names(StockFilter.OUT, InventorySortOption.ALPHA_ASC, none, ""))
        assertEquals(listOf("banana"), names(StockFilter.GRANEL, InventorySortOption.ALPHA_ASC, none, ""))
        // The query also matches inside barcodes: "7801" is found in Agua's "780123".
        assertEquals(listOf("Agua"), names(StockFilter.ALL, InventorySortOption.ALPHA_ASC, none, "7801"))
        // PRICE_DESC orders 900, 500, 300 cents. MAS_VENDIDOS follows the sales map, Cafe 9 before
        // Agua 1, with banana absent from it last.
        assertEquals(listOf("Agua", "Cafe", "banana"), names(StockFilter.ALL, InventorySortOption.PRICE_DESC, none, ""))
        assertEquals(listOf("Cafe", "Agua", "banana"), names(StockFilter.ALL, InventorySortOption.MAS_VENDIDOS, none, ""))
        assertEquals(listOf("Agua", "banana", "Cafe"), names(StockFilter.ALL, InventorySortOption.STOCK_CRITICO, none, ""))
        // Marking id "3" as favourite puts Cafe first under any sort.
        assertEquals(listOf("Cafe", "Agua", "banana"), names(StockFilter.ALL, InventorySortOption.ALPHA_ASC, mutableStateOf(setOf("3")), ""))
        // The category filter "frutas" matches the item's "Frutas" regardless of case.
        assertEquals(listOf("banana"), filterInventory(items, "", StockFilter.ALL, "frutas", InventorySortOption.ALPHA_ASC, none).map { it.name })
    }

    @Test
    fun `bulk scan marks each code by where it was found and saves all in one upsert`() {
        addItem("Leche", "7800000000024", stock = "4")
        // Galletas exists only in the catalog, not in inventory, so scanning its code should come
        // back as found rather than existing.
        runBlocking { ErpApi.saveCatalogItem(base, token, biz, mapOf("barcode" to "7800000000031", "name" to "Galletas", "source" to "local")) }
        val leche = item("Leche")
        val inventory = listOf(apiJson.decodeFromJsonElement(InventoryItemSummary.serializer(), leche))
        val items = mutableStateOf<List<BulkScanItem>>(emptyList())
        val scan = { code: String ->
            runBlocking {
                // Each scan runs lookup against the local inventory list and appends to or updates
                // items.
                lookup(CoroutineScope(Dispatchers.Default), mutableStateOf(false), s(""), s(code), inventory, items, base, token, biz, code)
            }
        }
        // Its box of 6 (a presentation), then the item's own code: one line of 7 units.
        listOf("7800000000061", "7800000000024", "7800000000031", "0000000000000").forEach(scan)
        // Leche's line is existing with 4 units… no: it is existing with 7 units. Galletas' line
        // is found with 1. The all-zero code matches nothing and is marked not found.
        assertEquals(listOf("existing" to 7.0, "found" to 1.0, BULK_STATUS_NOT_FOUND to 1.0), items.value.map { it.status to it.quantity })
        assertEquals("Galletas", items.value[1].name)
        // The not-found line gets a name before saving, since it becomes a new item.
        val toSave = items.value.mapIndexed { i, it -> if (i == 2) it.copy(name = "Nuevo") else it }
        runBlocking { ErpApi.bulkUpsertInventory(base, token, biz, toSave.map { it.toUpsertMap() }) }
        // The upsert adds the scanned 7 to Leche's stock of 4 and leaves every other field
        // unchanged.
        assertEquals(11.0, item("Leche").double("stock"))
        assertEquals(leche.without("stock"), item("Leche").without("stock"))
        assertEquals(1.0, item("Galletas").double("stock"))
        assertEquals("0000000000000", item("Nuevo").str("barcode"))
    }

    @Test
    fun `the bulk scan draft survives leaving the screen`() {
        // Makes sure the user.home directory exists before the draft is written.
        java.io.File(System.getProperty("user.home")).mkdirs()
        val items = mutableStateOf(listOf(BulkScanItem(barcode = "123", name = "Té", quantity = 3.0)))
        // Disposing, as happens when the screen is left, saves the items and the "45" text as the
        // business's draft.
        BulkScanDraftDisposable("biz-draft", items, s("45")).dispose()
        assertEquals(BulkScanDraft(items.value, "45"), loadBulkScanDraft("biz-draft"))
        SessionManager.clearBulkScanDraft("biz-draft")
        // After clearing, loading returns the default empty draft.
        assertEquals(BulkScanDraft(), loadBulkScanDraft("biz-draft"))
    }

    @Test
    fun `warehouses are created, edited and deleted`() = runBlocking {
        val list = mutableStateOf<List<ErpWarehouse>>(emptyList())
        val saving = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        // The first warehouse created becomes the default; the second does not.
        createWarehouse(saving, error, base, token, biz, "Central", "C1", "Calle 1", list, mutableStateOf(true))
        createWarehouse(saving, error, base, token, biz, "Norte", "N1", "", list, mutableStateOf(true))
        updateWarehouse(saving, error, base, token, biz, list.value[1], "Norte 2", "N2", "Ruta 5", list, mutableStateOf(list.value[1]))
        assertEquals(listOf("Central" to true, "Norte 2" to false), list.value.map { it.name to it.isDefault })
        val done = CoroutineScope(Dispatchers.Default)
        // The delete runs on a Default-dispatcher scope, so the loop below polls up to 5 s for the
        // list to shrink.
        DeleteWarehouseAction(done, saving, error, base, token, biz, list.value[0], list)()
        repeat(50) { if (list.value.size != 1) Thread.sleep(100) }
        assertEquals(listOf("Norte 2"), list.value.map { it.name })
        assertEquals(null, error.value)
    }

    @Test
    fun `a purchase is a paid expense counted by the overview and listed newest first`() {
        val feedback = s("")
        runBlocking {
            // 1,250,000 cents, matching the "12500" typed amount, is recorded as a paid expense
            // that the overview adds to totalExpensesCents.
            submitNewPurchase(base, token, biz, 1_250_000, {}, s("cash"), s("Harina"), s("Materiales"), s(""), feedback, s("12500"), mutableStateOf(true))
        }
        assertEquals("Compra registrada", feedback.value)
        val overview = buildOverview(server.state, biz)
        assertEquals(1_250_000L, overview["kpis"]!!.jsonObject["totalExpensesCents"]!!.jsonPrimitive.long)
        val entry = server.state.find("financeEntries") { it.str("title") == "Harina" }!!
        assertEquals(listOf("EXPENSE", "PAID", "true"), listOf(entry.str("type"), entry.str("status"), entry.str("isPurchase")))
        val sorted = listOf(FinanceEntrySummary(id = "a", createdAt = "2026-01-01"), FinanceEntrySummary(id = "b", createdAt = "2026-03-01"))
            .sortedWith(PurchaseCreatedAtDescending<Unit>())
        assertEquals(listOf("b", "a"), sorted.map { it.id })
    }
}

/**
 * Opens App signed in on biz-1, goes to the products list through the sidebar search, and checks
 * the counter, search, weight display and the out-of-stock filter.
 */
@OptIn(ExperimentalTestApi::class)
class InventoryScreenTest {
    private val server = startTestServer()

    @AfterEach
    fun tearDown() {
        server.stop()
        SessionManager.clearSession()
    }

    @Test
    fun `the inventory section lists the items and narrows them by search and filter`() = runComposeUiTest {
        val base = "localhost:${server.port}"
        val login = runBlocking { ErpApi.login(base, SEED_EMAIL, SEED_PASSWORD) }
        // Cola is weighed, with float noise in the stock the server sends
        listOf("Cola" to 1.4000000000000001, "Agua" to 0.0).forEach { (name, stock) ->
            server.state.insert("inventory", JsonObject(mapOf("id" to jsonOf("i-$name"), "businessId" to jsonOf("biz-1"),
                "name" to jsonOf(name), "stock" to jsonOf(stock), "barcode" to jsonOf("78$name"), "isWeighted" to jsonOf(name == "Cola"), "weightUnit" to jsonOf("kg"))))
        }
        SessionManager.saveLoginData(SEED_EMAIL, login.accessToken, apiJson.encodeToString(AuthUser.serializer(), login.user), base)
        SessionManager.saveNavigationState("biz-1", null, 2, true)
        setContent { App() }
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Inventario")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("sidebar-search").performTextInput("Invent")
        onNodeWithText("Productos").performClick()
        // The counter shows the two inserted items out of two.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("2 de 2 productos")).fetchSemanticsNodes().isNotEmpty() }
        // "78Col" matches Cola by its barcode "78Cola".
        onNodeWithTag("inventory-search").performTextInput("78Col")
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("1 de 2 productos")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("inventory-item-Cola").assertExists()
        // The noisy stock 1.4000000000000001 is displayed as "1.4 kg".
        onNodeWithText("1.4 kg", substring = true).assertExists()
        onNodeWithTag("inventory-search").performTextClearance()
        // The out-of-stock filter hides Cola, at 1.4, and keeps Agua, at 0.
        onNodeWithText("Agotados").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("inventory-item-Cola")).fetchSemanticsNodes().isEmpty() }
        onNodeWithTag("inventory-item-Agua").assertExists()
    }
}
