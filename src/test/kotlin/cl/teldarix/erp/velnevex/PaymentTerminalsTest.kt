/*
 * Checks the payment terminal helpers against a test server: adding terminals, reordering them
 * with up and down moves, switching one off, and discovering a point-of-sale device and linking
 * it. The class-level states terminals, saving and message stand in for the settings screen's
 * state and are shared by every helper within a test. reload reads the list back from the server
 * into a separate state, so the asserted order is what was stored and not only what is held in
 * memory.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stub.str

class PaymentTerminalsTest {
    private val server = startTestServer()
    private val base get() = "localhost:${server.port}"
    /**
     * Lazy, so the login runs on first use inside a test, after the server has started.
     */
    private val token by lazy { runBlocking { ErpApi.login(base, SEED_EMAIL, SEED_PASSWORD).accessToken } }
    private val terminals = mutableStateOf<List<ErpPaymentTerminal>>(emptyList())
    private val saving = mutableStateOf(false)
    private val message = mutableStateOf("")

    @AfterEach
    fun tearDown() = server.stop()

    /**
     * Loads into a new state instead of terminals, so the result reflects only what the server
     * returns.
     */
    private suspend fun reload(): List<String> {
        val fresh = mutableStateOf<List<ErpPaymentTerminal>>(emptyList())
        loadPaymentTerminals(base, token, "biz-1", mutableStateOf(false), mutableStateOf(null), fresh)
        return fresh.value.map { it.label }
    }

    @Test
    fun `terminals added, reordered and switched off come back in that order`() = runBlocking {
        AddTransbankTerminal(ErpPaymentTerminal(id = "pt-1", provider = "transbank", label = "Caja 1"), terminals, base, token, "biz-1", saving, message)()
        AddTransbankTerminal(ErpPaymentTerminal(id = "pt-2", provider = "transbank", label = "Caja 2"), terminals, base, token, "biz-1", saving, message)()
        // Moving index 0 down gives [Caja 2, Caja 1]; moving index 0 up then changes nothing
        // because it is already first, so the server keeps that order.
        coroutineScope { MoveTerminalDown(0, this, terminals, base, token, "biz-1", saving, message)() }
        assertEquals("Orden actualizado.", message.value)
        coroutineScope { MoveTerminalUp(0, this, terminals, base, token, "biz-1", saving, message)() }
        assertEquals(listOf("Caja 2", "Caja 1"), reload())
        // Switching off the first terminal keeps both in the list, and priorities follow position,
        // 0 then 1.
        persistTerminalChecked(terminals, terminals.value.first(), false, base, token, "biz-1", saving, message)
        assertEquals(listOf(false, true), terminals.value.map { it.enabled })
        assertEquals(listOf(0, 1), terminals.value.map { it.priority })
    }

    @Test
    fun `a Mercado Pago Point found by discovery is linked in PDV mode`() = runBlocking {
        // The device is inserted straight into server state in STANDALONE mode, so linking has a
        // mode to change.
        server.state.insert("mercadoPagoDevices", buildJsonObject {
            put("id", "PAX_A910__SMARTPOS1"); put("businessId", "biz-1"); put("posId", 7); put("storeId", "st-1")
            put("externalPosId", "CAJA7"); put("operatingMode", "STANDALONE")
        })
        val found = mutableStateOf<List<MercadoPagoPointTerminal>>(emptyList())
        val selected = mutableStateOf("")
        val note = mutableStateOf<String?>(null)
        // Discovery with the given access token and store id finds the single device and selects
        // its id.
        discoverMercadoPagoTerminals(base, token, "biz-1", mutableStateOf(false), note, mutableStateOf("APP_USR-1"), mutableStateOf("st-1"), mutableStateOf(""), found, selected)
        assertEquals("PAX_A910__SMARTPOS1", selected.value)
        // Linking hands the device to the callback, which adds it as a terminal under the label
        // given at the end.
        linkMercadoPagoTerminal(base, token, "biz-1", found.value.single(), { t ->
            runBlocking { AddMercadoPagoTerminal(t, terminals, base, token, "biz-1", saving, message)() }
        }, mutableStateOf(false), note, mutableStateOf(true), mutableStateOf("APP_USR-1"), mutableStateOf("Caja MP"))
        // Linking is expected to switch the device to PDV mode on the server, and the added
        // terminal to come back under its label.
        assertEquals("PDV", server.state.all("mercadoPagoDevices").single().str("operatingMode"))
        assertEquals(listOf("Caja MP"), reload())
    }
}
