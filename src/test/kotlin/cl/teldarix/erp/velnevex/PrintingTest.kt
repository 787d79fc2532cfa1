/*
 * Drives the printing and device code through its real entry points: saving print settings,
 * rendering ESC/POS and TSPL, the label editor, Bluetooth pairing, reading a serial scale and
 * listing USB and serial ports. Print jobs go to the temporary directory named by the
 * "stub.print.dir" system property, and each test reads them back as files named after the printer
 * and the job count. setUp points the BOLETA profile at STUB-ESCPOS (80 mm) and the STICKER
 * profile at STUB-TSPL-P1 (40 mm), both with automatic format. PrintSettings and
 * BluetoothPrinterManager are shared objects, so tearDown closes every link and wipes the saved
 * settings to keep state from reaching later tests.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import cl.teldarix.erp.core.ui.format.formatCurrency
import java.io.File
import java.nio.file.Files

/** Printing and devices through the program's code, with the stand-in printers, bluetoothctl and scale. */
@OptIn(ExperimentalTestApi::class)
class PrintingTest {
    /**
     * Created when the class is instantiated, so under JUnit's default per-method lifecycle each
     * test gets its own fresh directory, and tearDown deletes it.
     */
    private val printDir: File = Files.createTempDirectory("prints").toFile()

    @BeforeEach
    fun setUp() {
        // Set before anything prints, so every job of this test is written under printDir, where
        // job() looks for it.
        System.setProperty("stub.print.dir", printDir.path)
        // Drops any Bluetooth link and any noted connection from an earlier test, so jobs follow
        // only the profiles set below.
        BluetoothPrinterManager.disconnect()
        PrintJobs.noteConnection(null)
        PrintSettings.setPrinter(PrintJobType.BOLETA, "print:STUB-ESCPOS", "STUB-ESCPOS")
        PrintSettings.setPrinter(PrintJobType.STICKER, "print:STUB-TSPL-P1", "STUB-TSPL-P1")
        PrintSettings.setWidth(PrintJobType.BOLETA, 80f)
        PrintSettings.setWidth(PrintJobType.STICKER, 40f)
        // Zero clears any column override, so the column count follows the paper width.
        PrintSettings.setCharsPerLine(PrintJobType.BOLETA, 0)
        PrintSettings.setFormat(PrintJobType.BOLETA, PrintFormat.AUTO)
        PrintSettings.setFormat(PrintJobType.STICKER, PrintFormat.AUTO)
    }

    @AfterEach
    fun tearDown() {
        BluetoothPrinterManager.disconnect()
        BluetoothPrinterManager.disconnectScale()
        // Also removes the scale link files that the scale test creates inside printDir.
        printDir.deleteRecursively()
        // The other tests of this JVM start with no printer, scanner or scale.
        PrintSettings.setPrinter(PrintJobType.BOLETA, "", "")
        PrintSettings.setPrinter(PrintJobType.STICKER, "", "")
        // Clearing the preferences node removes everything the settings code wrote there, not just
        // the two printer entries.
        java.util.prefs.Preferences.userRoot().node("velnevex").clear()
        PrintJobs.noteConnection(null)
    }

    /**
     * Job files are numbered from 1 for each printer, so job("STUB-ESCPOS", 2) is the second job
     * that printer received in this test.
     */
    private fun job(printer: String, n: Int = 1) = File(printDir, "$printer-$n.bin")

    /**
     * Amounts are in cents and add up: 2 × 150_00 + 3_490_00 = 3_790_00 total, which is 3_185_00
     * net plus 605_00 tax, and 5_000_00 cash − 3_790_00 gives 1_210_00 change. The second line's
     * name is longer than any receipt column, which lets the ESC/POS test check truncation.
     */
    private val sale = ReceiptPrinter.ReceiptData(
        businessName = "Comercio Demo", siteName = "Local Centro", documentType = "Boleta electrónica",
        customerName = "", paymentMethod = "Efectivo", salespersonName = "Ana",
        lines = listOf(
            ReceiptPrinter.ReceiptLine("Pan amasado", 2.0, 150_00, 300_00),
            ReceiptPrinter.ReceiptLine("Queso mantecoso laminado extra cremoso 250 g", 1.0, 3_490_00, 3_490_00),
        ),
        subtotalCents = 3_185_00, taxCents = 605_00, totalCents = 3_790_00, timestamp = "16/12/2026 12:30",
        documentNumber = "1042", companyRut = "76.123.456-7", cashReceivedCents = 5_000_00, cashChangeCents = 1_210_00,
    )

    @Test
    fun `the settings panel picks the stand-in printer and prints a test receipt and a test label`() = runComposeUiTest {
        // Starts the receipt profile with no printer, so the choice has to come through the
        // search, select and confirm flow.
        PrintSettings.setPrinter(PrintJobType.BOLETA, "", "")
        setContent { PrintConfigScreen(onBack = {}) }
        onNodeWithTag("printer-BOLETA").assertTextEquals("Sin impresora")
        // Index 0 is the receipt section's search button; the label section's buttons come second,
        // which is why index 1 is used further down.
        onAllNodes(hasText("Buscar"))[0].performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("STUB-ESCPOS")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("STUB-ESCPOS").performClick()
        onNodeWithText("Siguiente").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Continuar")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Continuar").performClick()
        waitForIdle()
        // Confirming stores the address in the receipt profile and also records it as the paired
        // printer.
        assertEquals("print:STUB-ESCPOS", PrintSettings.boleta.printerAddress)
        assertEquals("print:STUB-ESCPOS", BluetoothPrinterManager.pairedPrinterAddress)

        onAllNodes(hasText("Imprimir prueba"))[0].performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Boleta de prueba enviada", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val receipt = job("STUB-ESCPOS").readBytes()
        // A receipt job must start with ESC @, the ESC/POS initialise command.
        assertEquals(listOf<Byte>(0x1B, 0x40), receipt.take(2))
        assertTrue(String(receipt, Charsets.ISO_8859_1).contains("Item de prueba"))

        onAllNodes(hasText("Imprimir prueba"))[1].performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { job("STUB-TSPL-P1").exists() }
        val label = job("STUB-TSPL-P1").readText()
        // The 40 mm comes from the STICKER width set in setUp, and the test label is 30 mm tall.
        assertTrue(label.startsWith("SIZE 40 mm,30 mm\n"), label)
        assertTrue(label.contains("TEXT 16,32,\"2\",0,1,1,\"Prueba 40mm\""), label)
        assertTrue(label.trimEnd().endsWith("PRINT 1,1"))
    }

    @Test
    fun `print settings are saved in the session file in load order and read back`() {
        PrintSettings.setWidth(PrintJobType.BOLETA, 58f)
        PrintSettings.setCharsPerLine(PrintJobType.STICKER, 30)
        PrintSettings.setFormat(PrintJobType.BOLETA, PrintFormat.ESC_POS)
        // Ten lines in fixed order: receipt width, address and name; label width, address and
        // name; the two column counts; the two formats. Load reads them back in this same order.
        assertEquals(
            "58.0\nprint:STUB-ESCPOS\nSTUB-ESCPOS\n40.0\nprint:STUB-TSPL-P1\nSTUB-TSPL-P1\n0\n30\nESC_POS\nAUTO",
            SessionManager.getPrintSettings(),
        )
        // An unknown format name such as BOGUS must load as AUTO, not fail, while TSPL is parsed
        // as given.
        SessionManager.savePrintSettings("50.0\nCOM3\nTermica\n58.0\n/dev/ttyUSB0\nP1\n40\n0\nBOGUS\nTSPL")
        // load is private, so it is called by reflection to parse the text just saved in place of
        // the current settings.
        PrintSettings::class.java.getDeclaredMethod("load").apply { isAccessible = true }.invoke(PrintSettings)
        assertEquals(PrintProfile(50f, "COM3", "Termica", 40, PrintFormat.AUTO), PrintSettings.boleta)
        assertEquals(PrintProfile(58f, "/dev/ttyUSB0", "P1", 0, PrintFormat.TSPL), PrintSettings.sticker)
    }

    @Test
    fun `chars per line follow the paper width unless overridden, and a width change drops the override`() {
        // Widths map to columns as 80 → 48, 58 → 32, 50 → 26, 20 → 16 and 200 → 80.
        assertEquals(listOf(48, 32, 26, 16, 80), listOf(80f, 58f, 50f, 20f, 200f).map(PrintSettings::autoCharsPerLine))
        PrintSettings.setCharsPerLine(PrintJobType.BOLETA, 42)
        assertEquals(42, PrintSettings.charsPerLine(PrintJobType.BOLETA))
        // Changing the width drops the 42-column override, so the count falls back to 32, the
        // value for 58 mm.
        PrintSettings.setWidth(PrintJobType.BOLETA, 58f)
        assertEquals(32, PrintSettings.charsPerLine(PrintJobType.BOLETA))
        // Widths above 200 mm are clamped to 200.
        PrintSettings.setWidth(PrintJobType.BOLETA, 250f)
        assertEquals(200f, PrintSettings.boleta.widthMm)
    }

    @Test
    fun `a sale receipt reaches the receipt printer as ESC-POS with its lines, totals and folio`() = runBlocking {
        // 58 mm gives 32 columns, the limit that the line-length checks below rely on.
        PrintSettings.setWidth(PrintJobType.BOLETA, 58f)
        assertTrue(PrintJobs.printBoleta(sale, saleBarcode = "V-1042"))
        val bytes = job("STUB-ESCPOS").readBytes()
        // Header: ESC @ initialise, ESC M 0 select font A, ESC t 0 select code table 0.
        assertEquals(listOf<Byte>(0x1B, 0x40, 0x1B, 0x4D, 0x00, 0x1B, 0x74, 0x00), bytes.take(8))
        // CODE128 barcode block (GS k 73) after the text, then back to left alignment
        assertTrue(bytes.toList().windowed(3).any { it == listOf<Byte>(0x1D, 0x6B, 73) })
        val text = String(bytes, Charsets.ISO_8859_1).lines()
        // Lines that contain ESC or GS command bytes are exempt, because those bytes count toward
        // the string length without printing.
        assertTrue(text.all { it.length <= 32 || it.contains('\u001B') || it.contains('\u001D') })
        assertTrue(text.any { it.trim() == "RUT 76.123.456-7" })
        // The item name is cut to 20 characters plus "..", 22 in all, so the name column is
        // narrower than the full 32-column line.
        assertTrue(text.any { it == "Queso mantecoso lami.." })
        // The total is laid out with its label on the left and the amount on the right, padded to
        // exactly the 32-column width.
        assertTrue(text.any { it.startsWith("TOTAL:") && it.endsWith(formatCurrency(3_790_00)) && it.length == 32 }, text.joinToString("\n"))
        assertTrue(text.any { it.startsWith("Vuelto:") && it.endsWith(formatCurrency(1_210_00)) })
    }

    @Test
    fun `a TSPL receipt printer gets the receipt as TSPL, a text report is cut to the columns, and no drawer pulse`() = runBlocking {
        // The printer stays STUB-ESCPOS and only the format changes, so the TSPL output lands in
        // that printer's job file.
        PrintSettings.setFormat(PrintJobType.BOLETA, PrintFormat.TSPL)
        assertTrue(PrintJobs.printBoleta(sale.copy(saleBarcode = "V-1042")))
        val tspl = job("STUB-ESCPOS").readText()
        // The label width comes from the receipt profile's 80 mm.
        assertTrue(tspl.startsWith("SIZE 80 mm,"), tspl)
        // A TSPL Code 128 barcode that carries the sale barcode value.
        assertTrue(tspl.contains(""""128",85,1,0,2,2,"V-1042""""), tspl)
        assertTrue(tspl.contains("TOTAL") && tspl.trimEnd().endsWith("PRINT 1,1"))
        // With the receipt profile in TSPL format, opening the cash drawer reports failure and
        // sends nothing.
        assertFalse(PrintJobs.openCashDrawer())

        PrintSettings.setFormat(PrintJobType.BOLETA, PrintFormat.ESC_POS)
        PrintSettings.setCharsPerLine(PrintJobType.BOLETA, 20)
        assertTrue(PrintJobs.printReport(listOf("Cierre de caja del dia 16", "Total ventas: $3.790")))
        // Second job for this printer; the 8-byte ESC/POS header checked in the previous test is
        // dropped so only the text is compared.
        val report = String(job("STUB-ESCPOS", 2).readBytes().drop(8).toByteArray(), Charsets.ISO_8859_1)
        // With 20 columns the first line is cut to "Cierre de caja del d", and the second is
        // exactly 20 characters, so it passes whole. The report ends without a newline.
        assertEquals("Cierre de caja del d\nTotal ventas: $3.790", report)
        // the 5-byte drawer pulse is accepted but never reaches a print-service printer
        assertTrue(PrintJobs.openCashDrawer())
        assertFalse(job("STUB-ESCPOS", 3).exists())
    }

    @Test
    fun `a label is designed, dragged with snapping and a centre guide, undone, saved as a profile and printed`() = runComposeUiTest {
        // The server is stopped in the finally block even if an assertion fails.
        val server = startTestServer()
        try {
            val base = "localhost:${server.port}"
            val login = runBlocking { ErpApi.login(base, SEED_EMAIL, SEED_PASSWORD) }
            val bootstrap = runBlocking { ErpApi.loadBootstrap(base, login.accessToken, login, "biz-1") }
            setContent { StickerEditorScreen(base, bootstrap, "biz-1") }
            // Each button adds one element; the name element becomes sticker-el-1.
            onNodeWithText("+ Nombre").performClick()
            onNodeWithText("+ Precio").performClick()
            waitForIdle()
            // 40 mm label, NAME 30 mm wide at x = 2: dragging 3.3 mm right snaps to 5 = (40 - 30) / 2, the centre
            fun dragName(mm: Float, steps: Int = 1) {
                onNodeWithTag("sticker-el-1").performTouchInput {
                    down(center); moveBy(Offset(Math.copySign(viewConfiguration.touchSlop + 1f, mm), 0f))
                    repeat(steps) { moveBy(Offset(mm * 6f * density / steps, 0f)) }; up()
                }
                waitForIdle()
            }
            dragName(3.3f)
            // The y coordinate must stay at 2, since the drag is horizontal only.
            onNodeWithText("x 5", substring = true).assertTextContains("y 2", substring = true)
            onNodeWithText("Deshacer").performClick()
            waitForIdle()
            // Undo goes back to x 2, from before the snapped drag.
            onNodeWithText("x 2", substring = true).assertExists()
            // The elements rebuilt by an undo, and later by a load, still drag
            dragName(3.3f)
            onNodeWithText("x 5", substring = true).assertExists()

            onNodeWithText("Guardar perfil").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Perfil guardado")).fetchSemanticsNodes().isNotEmpty() }
            val saved = runBlocking { ErpApi.loadStickerProfiles(base, login.accessToken, "biz-1") }.single()
            // The saved price is "$0" because no product is bound to the label.
            assertEquals(listOf("NAME" to "Producto", "PRICE" to "$0"), saved.elements.map { it.type to it.value })
            // The snapped position is stored as 5.0 mm in the saved profile.
            assertEquals(5.0, saved.elements[0].x)
            onNodeWithText("Cargar").performClick()
            // A slow drag off both centre lines, 2 px an event, still follows the pointer on the grid
            dragName(-3f, steps = 9)
            // The slow drag of −3 mm from 5 ends back on the grid at x 2.
            onNodeWithText("x 2", substring = true).assertExists()
            // A width is typed whole (replacing "40" by "5" alone must not clamp it to 10 first)
            onNode(hasSetTextAction() and hasText("Ancho (mm)")).performTextReplacement("5")
            onNode(hasSetTextAction() and hasText("Ancho (mm)")).performTextInput("0")

            onNodeWithText("Imprimir").performClick()
            waitUntil(timeoutMillis = 10_000) { job("STUB-TSPL-P1").exists() }
            // Coordinates are 8 dots per mm: x 2 mm → 16, y 2 mm → 16, and the price at y 9 mm →
            // 72. The label is 50 mm wide, the width just typed.
            assertEquals(
                "SIZE 50 mm,30 mm\nGAP 2 mm,0\nDIRECTION 0\nCLS\nSET TEAR OFF\n" +
                    "TEXT 16,16,\"2\",0,1,1,\"Producto\"\nTEXT 16,72,\"3\",0,1,1,\"$0\"\nPRINT 1,1\n",
                job("STUB-TSPL-P1").readText(),
            )
            // Grid off, 50 mm label: a slow drag of 12 mm passes the centre line at x 10 and goes on
            onAllNodes(isToggleable())[0].performClick()
            // From x 2, 12 mm right in 36 small steps must reach x 14 with no snap on the way.
            dragName(12f, steps = 36)
            onNodeWithText("x 14", substring = true).assertExists()
            // Deletes the profile saved earlier, so the server list is empty afterwards.
            onNodeWithText("Eliminar").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Perfil eliminado")).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(runBlocking { ErpApi.loadStickerProfiles(base, login.accessToken, "biz-1") }.isEmpty())
        } finally {
            server.stop()
        }
    }

    @Test
    fun `a Bluetooth printer is paired through bluetoothctl and prints over the RFCOMM link`() = runBlocking {
        val mac = "AA:BB:CC:11:22:01"
        // Requires bluetoothctl to be available on this machine.
        assertTrue(BluezCli.available())
        assertTrue(BluetoothPrinterManager.pairDevice(mac))
        assertTrue(BluezCli.isPaired(mac))
        // A MAC address used as the printer address sends the sticker job over the Bluetooth link,
        // not to a print-service printer.
        PrintSettings.setPrinter(PrintJobType.STICKER, mac, "P1-TSPL")
        // A single text element on a 40 × 30 mm label.
        assertTrue(PrintJobs.printSticker(TsplPrinter.formatStickerFromElements(listOf(StickerElement(1, StickerElementType.TEXT, "Hola")), 40, 30)))
        // What the device receives is read from a per-address file under the directory in
        // STUB_DEVICES_DIR.
        val received = File(System.getenv("STUB_DEVICES_DIR"), "bt/$mac.bin")
        // The link is closed only after the bytes arrived: closing it first may cut the last write.
        withTimeout(15_000) { while (!received.exists() || !received.readText().contains("PRINT 1,1")) delay(100) }
        BluetoothPrinterManager.disconnect()
        // The element has no position set, so it is printed at 0,0.
        assertTrue(received.readText().contains("TEXT 0,0,\"2\",0,1,1,\"Hola\""))
        // Pairing an address the device list does not know must fail.
        assertFalse(BluetoothPrinterManager.pairDevice("AA:BB:CC:99:99:99"))
    }

    @Test
    fun `the scale reader reads each line format from a serial scale and refuses a stale reading`() = runBlocking {
        // The weight format appears twice with different values, so the wait below can only finish
        // on a new reading and not on the previous run's 2500.
        for ((format, grams) in listOf("st" to 1234, "weight" to 2500, "weight" to 1001, "w" to 750, "raw" to 98)) {
            // The link path is inside printDir, so tearDown removes it.
            val link = File(printDir, "scale-$format-$grams").path
            // The script path is relative, so the test must run from the project root with python3
            // on the PATH.
            val feeder = ProcessBuilder("python3", "stubs/devices/scale-feeder.py", link, "--format", format, "--grams", "$grams").start()
            try {
                // The feeder creates the link only after it starts, so the scale is opened only
                // once the path exists.
                withTimeout(15_000) { while (!File(link).exists()) delay(50) }
                assertTrue(BluetoothPrinterManager.openScaleConnection(link))
                // Polls until the parsed reading equals the grams the feeder was told to send.
                withTimeout(15_000) { while (BluetoothPrinterManager.readScaleWeight() != grams) delay(100) }
            } finally {
                if (format == "raw") {
                    // the feeder paused (link still open): its last reading gets old
                    ProcessBuilder("kill", "-STOP", "${feeder.pid()}").start().waitFor()
                    BluetoothPrinterManager::class.java.getDeclaredField("lastWeightTimestampMs").apply { isAccessible = true }
                        .setLong(BluetoothPrinterManager, System.currentTimeMillis() - 31_000)
                    assertNull(BluetoothPrinterManager.readScaleWeight())
                }
                // The scale is disconnected before the feeder is killed, and in the raw case after
                // it was paused.
                BluetoothPrinterManager.disconnectScale()
                feeder.destroyForcibly()
            }
        }
        // Opening a path that does not exist must report failure.
        assertFalse(BluetoothPrinterManager.openScaleConnection(File(printDir, "no-scale").path))
    }

    @Test
    fun `USB devices come from sysfs and the ports list shows each serial port`() {
        // Only sysfs entries with both idVendor and idProduct count as devices; orEmpty covers a
        // missing directory.
        val sysfs = File("/sys/bus/usb/devices").listFiles().orEmpty().filter { File(it, "idVendor").exists() && File(it, "idProduct").exists() }
        val devices = DeviceManager.getConnectedDevices()
        // Each device's port is its sysfs entry name.
        assertEquals(sysfs.map { it.name }.sorted(), devices.map { it.port }.sorted())
        assertTrue(devices.all { it.connectionType == ConnectionType.USB && it.isConnected })
        // The serial entries in the ports list must match the desktop serial port names one for
        // one.
        assertEquals(desktopSerialPorts().map { it.systemPortName }.sorted(), DeviceManager.getSystemPorts().filter { it.type == "Serial" }.map { it.name }.sorted())
    }
}
