/*
 * Shows a modal dialog that lists wired targets and nearby Bluetooth devices of one BtDeviceType,
 * lets the user pick one, pairs it, and hands it back through onPaired. Local Compose state drives
 * everything. startBtScan fills results and sets the scanning, btEnabled, scanStarted and errorMsg
 * flags, and a timed effect stops the scan after ten seconds. The Siguiente button launches
 * pairDevice in the composition's coroutine scope. On success, done swaps the list for a
 * confirmation view whose Continuar button calls onPaired and then onDismiss, and leaving
 * composition stops any running scan.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The device type filters both the wired listing and the Bluetooth scan. onPaired is called only
 * from the confirmation view, immediately before onDismiss.
 */
@Composable
fun BluetoothPairingDialog(
    deviceType: BtDeviceType,
    onDismiss: () -> Unit,
    onPaired: (BtDevice) -> Unit
) {
    // Found devices, deduplicated by address. Each addition replaces the list with a new one, so
    // the assignment is seen as a state change and the LazyColumn recomposes.
    var results by remember { mutableStateOf(listOf<BtDevice>()) }
    // The device the user tapped. It is matched to rows by address rather than by identity, and
    // after pairing it is restored to the device that was actually paired.
    var selected by remember { mutableStateOf<BtDevice?>(null) }
    // True while pairDevice runs. It disables Siguiente so a second tap cannot start a parallel
    // pairing, and it shows the Vinculando row.
    var pairing by remember { mutableStateOf(false) }
    // Set only after a successful pairDevice, and nothing here resets it, so once true the body
    // stays on the confirmation view until the dialog is dismissed.
    var done by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    // Read once at first composition. After that only startBtScan updates it, so the off-banner
    // reflects the last scan attempt rather than live radio state.
    var btEnabled by remember { mutableStateOf(BluetoothPrinterManager.isBluetoothEnabled()) }
    // Set when a scan attempt passes the permission check or stops at the radio check. Together
    // with scanning it keys the timeout effect.
    var scanStarted by remember { mutableStateOf(false) }
    // Tied to this composition, so a pairing coroutine still running when the dialog leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()

    // Latest failure text. It is cleared at the start of every scan and every pairing attempt, and
    // while it is set the empty-result hint is suppressed.
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Works in stages and returns early at each gate: wired targets first, then the radio check,
    // then the permission check, and only then the actual scan. It never clears results itself, so
    // the rescan button empties the list first. The Reintentar link and the permission callback
    // call it on the existing list and rely on the address check to avoid duplicates.
    fun startBtScan() {
        errorMsg = null
        // Listar siempre primero los dispositivos cableados (USB/Windows): funcionan
        // aunque el Bluetooth del sistema esté apagado.
        for (d in BluetoothPrinterManager.listWiredTargets(deviceType)) {
            // Example: if results already holds a device with address A and listWiredTargets
            // returns A and B, only B is appended.
            if (results.none { it.address == d.address }) results = results + d
        }

        if (!BluetoothPrinterManager.isBluetoothEnabled()) {
            // Sin radio no se puede escanear/emparejar por Bluetooth, pero se
            // mantienen visibles las opciones cableadas ya listadas arriba.
            btEnabled = false
            // scanning stays false here, so the timeout effect does nothing. The empty-result hint
            // can appear at once if no wired target was found.
            scanStarted = true
            return
        }

        if (!BluetoothPrinterManager.hasPermissions()) {
            // Permission is asked asynchronously. The scan resumes by calling startBtScan again
            // from the callback, which re-lists wired targets without duplicates and checks the
            // radio again.
            BluetoothPrinterManager.requestPermissions { granted ->
                if (!granted) {
                    // On denial scanning stays false, so no spinner or timeout runs; the text
                    // appears under the list.
                    errorMsg = "Permisos de Bluetooth denegados. Activalos en ajustes de la app."
                } else {
                    startBtScan()
                }
            }
            // Returns without setting scanning, so nothing indicates a scan until permission is
            // granted.
            return
        }

        // The flags are set before startScan so that a false result or an exception can roll
        // scanning back. Leaving it true would keep the spinners up until the ten-second timeout.
        btEnabled = true
        scanning = true
        scanStarted = true
        try {
            // Each device reported by the scan is appended with the same address check as the
            // wired targets, so a device reported repeatedly appears once.
            val ok = BluetoothPrinterManager.startScan(deviceType) { d ->
                if (results.none { it.address == d.address }) {
                    results = results + d
                }
            }
            // A false return means the scan did not start. Clearing scanning also cancels any
            // pending timeout, because scanning is a key of that effect.
            if (!ok) {
                scanning = false
                errorMsg = "No se pudo iniciar el escaneo."
            }
        } catch (e: Exception) {
            scanning = false
            errorMsg = "Error: ${e.message}"
        }
    }

    // Keyed on Unit, so the first scan runs once when the dialog enters composition and not on
    // every recomposition. onDispose stops the scan when the dialog leaves composition, whichever
    // path dismissed it.
    DisposableEffect(Unit) {
        startBtScan()
        onDispose { BluetoothPrinterManager.stopScan() }
    }

    // Detiene el escaneo tras 10 segundos.
    LaunchedEffect(scanStarted, scanning) {
        // The effect restarts whenever either key changes. If scanning drops early, the running
        // delay is cancelled, and a new scan that sets scanning back to true starts a fresh
        // ten-second window.
        if (scanStarted && scanning) {
            delay(10000)
            scanning = false
            BluetoothPrinterManager.stopScan()
        }
    }

    // usePlatformDefaultWidth = false lets the content fill the whole window, so the Box below can
    // draw its own dimmed backdrop.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Full-screen backdrop at half-opacity black. Tapping it calls onDismiss, the same as
        // onDismissRequest.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.TopStart
        ) {
            // The card is capped at 420 dp wide and centered by its own align, regardless of the
            // Box's TopStart alignment.
            Surface(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .align(Alignment.Center),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                shadowElevation = 8.dp
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .background(Color(0xFF1565C0), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.Bluetooth,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Color.White
                            )
                        }
                        Text(
                            "Buscar dispositivos",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Shown only after startBtScan found the radio off. Reintentar reruns the scan
                    // without clearing results, and a passing radio check sets btEnabled back to
                    // true, which hides the banner.
                    if (!btEnabled) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    Color(0xFFFFF3E0),
                                    RoundedCornerShape(10.dp)
                                )
                                .padding(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Default.Bluetooth,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color(0xFFE53935)
                            )
                            Text(
                                "Bluetooth apagado: solo se listan dispositivos cableados (USB / Windows).",
                                modifier = Modifier.weight(1f),
                                color = Color(0xFF8A5A00),
                                fontSize = 11.sp
                            )
                            Text(
                                "Reintentar",
                                modifier = Modifier
                                    .clickable { startBtScan() }
                                    .padding(4.dp),
                                color = Color(0xFF1565C0),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }

                    // Once pairing succeeds, the confirmation view replaces the list, status rows,
                    // error text and action buttons.
                    if (done) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                Icons.Default.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(36.dp),
                                tint = brandColors.success
                            )
                            Text(
                                "Vinculado: ${selected?.name ?: "Dispositivo"}",
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // selected was restored to the paired device, so onPaired receives that
                        // device before onDismiss closes the dialog.
                        Button(
                            onClick = { selected?.let { onPaired(it) }; onDismiss() },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = brandColors.success
                            )
                        ) {
                            Text("Continuar", color = Color.White)
                        }
                    } else {
                        // This larger placeholder shows only while scanning with nothing found
                        // yet, and it vanishes when the first device arrives. The smaller
                        // Escaneando row below stays until the scan ends.
                        if (scanning && results.isEmpty()) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(60.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = Color(0xFF1565C0),
                                        strokeWidth = 2.dp
                                    )
                                    Text(
                                        "Buscando...",
                                        fontSize = 12.sp,
                                        color = AppColors.textSecondary
                                    )
                                }
                            }
                        }

                        // Capped at 260 dp so a long result list scrolls inside the card instead
                        // of pushing the buttons off screen.
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 260.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            items(results) { dev ->
                                val isSelected = selected?.address == dev.address
                                // Tapping a row only selects it; pairing starts from Siguiente.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(
                                            if (isSelected) Color(0xFFE3F2FD) else AppColors.surfaceAlt,
                                            RoundedCornerShape(10.dp)
                                        )
                                        .clickable { selected = dev }
                                        .padding(10.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        Icons.Default.Bluetooth,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = Color(0xFF1565C0)
                                    )
                                    Text(
                                        dev.name ?: "Dispositivo",
                                        modifier = Modifier.weight(1f),
                                        fontSize = 13.sp
                                    )
                                    if (isSelected) {
                                        Icon(
                                            Icons.Default.CheckCircle,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = Color(0xFF1565C0)
                                        )
                                    }
                                }
                            }
                        }

                        // A single slot covers permission denial, scan start failure, scan
                        // exceptions and pairing failure, so a newer error overwrites an older
                        // one.
                        errorMsg?.let {
                            Text(
                                it,
                                color = Color(0xFFE53935),
                                fontSize = 12.sp
                            )
                        }

                        // Sin resultados: mensaje útil según el tipo de equipo y el modo.
                        if (!scanning && results.isEmpty() && errorMsg == null) {
                            // Branches are checked in order, so on Android the generic hint wins
                            // whatever the device type. Elsewhere scanners and scales get USB or
                            // system-settings advice, and every other type falls through to the
                            // printer text. Example: SCALE on a platform whose name does not start
                            // with Android gets the básculas message.
                            val msg = when {
                                getPlatform().name.startsWith("Android") ->
                                    "No se encontraron dispositivos. Acerca el dispositivo y reintenta."
                                deviceType == BtDeviceType.SCANNER ->
                                    "No se encontraron escáneres. Conéctalo por USB o emparéjalo desde los Ajustes de Bluetooth del sistema."
                                deviceType == BtDeviceType.SCALE ->
                                    "No se encontraron básculas. Conéctala por USB/COM o emparéjala desde los Ajustes de Bluetooth del sistema."
                                else ->
                                    "No se encontraron dispositivos. Activa el Bluetooth, acerca la impresora y vuelve a escanear."
                            }
                            Text(
                                text = msg,
                                color = AppColors.textSecondary,
                                fontSize = 12.sp
                            )
                        }

                        // Visible for the whole scan, alongside the larger placeholder while
                        // results is still empty.
                        if (scanning) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(14.dp),
                                    color = Color(0xFF1565C0),
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    "Escaneando...",
                                    color = AppColors.textSecondary,
                                    fontSize = 11.sp
                                )
                            }
                        }

                        // Visible while pairDevice runs. Rows stay tappable meanwhile, which is
                        // why the coroutine restores the selection afterwards.
                        if (pairing) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(14.dp),
                                    color = Color(0xFF1565C0),
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    "Vinculando...",
                                    color = AppColors.textSecondary,
                                    fontSize = 11.sp
                                )
                            }
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Rescan is offered only while idle. It clears results and the
                            // selection first, so the list is rebuilt from wired targets and then
                            // from fresh scan reports.
                            if (!scanning) {
                                Button(
                                    onClick = {
                                        results = emptyList()
                                        selected = null
                                        startBtScan()
                                    },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = AppColors.surfaceAlt
                                    )
                                ) {
                                    Text("Escanear de nuevo", color = AppColors.textPrimary)
                                }
                            }
                            // Does nothing when the selected device has no address. Otherwise it
                            // captures selected in target before launching the pairing coroutine.
                            Button(
                                onClick = {
                                    selected?.address?.let { addr ->
                                        val target = selected
                                        pairing = true
                                        errorMsg = null
                                        scope.launch {
                                            val ok = BluetoothPrinterManager.pairDevice(addr)
                                            // Cleared whether or not pairing succeeded, which
                                            // re-enables Siguiente for another attempt after a
                                            // failure.
                                            pairing = false
                                            if (ok) {
                                                // The user may tap another row while pairing runs,
                                                // so the selection is put back to the captured
                                                // target. This keeps the confirmation text and
                                                // onPaired on the device that was actually paired.
                                                selected = target
                                                done = true
                                            } else {
                                                errorMsg = "No se pudo vincular el dispositivo."
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = selected != null && !pairing,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF1565C0)
                                )
                            ) {
                                Text("Siguiente", color = Color.White)
                            }
                        }
                    }

                    // Cancelar sits outside the done branch, so it is available in both the list
                    // and confirmation views, and it dismisses without calling onPaired.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "Cancelar",
                            modifier = Modifier
                                .clickable(onClick = onDismiss)
                                .padding(8.dp),
                            color = AppColors.textSecondary
                        )
                    }
                }
            }
        }
    }
}
