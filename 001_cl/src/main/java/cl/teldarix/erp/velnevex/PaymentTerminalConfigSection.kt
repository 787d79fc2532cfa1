/*
 * Lets a business manage its payment terminals. PaymentTerminalConfigSection loads the list when
 * businessId changes, shows one row per terminal, and offers buttons that add terminals of three
 * providers; the linking dialog returns a chosen terminal through onSave. persistTerminalSet is
 * the shared write path: it sends the full list with priority taken from list position and
 * replaces local state with the server's reply. Two flags separate reads from writes: loading
 * covers fetches, and saving disables the controls that change terminals. A card for the terminal
 * handled by SumUpPos appears only while such a terminal is in the list; its status text is
 * re-read whenever sumupStatusTick changes.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Guarda la lista de terminales en el servidor en el orden dado (la prioridad es la posición) y
 * deja en [terminals] lo que el servidor devolvió; [message] lleva el resultado.
 */
internal suspend fun persistTerminalSet(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
    terminals: MutableState<List<ErpPaymentTerminal>>,
    nextTerminals: List<ErpPaymentTerminal>,
    successMessage: String,
) {
    // saving goes true before the request, so rows and add buttons are disabled for its duration.
    // The finally block clears it after both success and failure.
    saving.value = true
    try {
        // Priority is rewritten from position, so a list [A(priority 5), B(priority 0)] is sent as
        // A=0, B=1. The server's reply is stored as-is, without the sorting that
        // reloadPaymentTerminals applies.
        terminals.value = ErpApi.updatePaymentTerminals(
            apiBaseUrl, accessToken, businessId, nextTerminals.mapIndexed { i, t -> t.copy(priority = i) },
        )
        message.value = successMessage
    } catch (e: Exception) {
        // On failure the old list stays in terminals, and the exception text, or a fixed fallback,
        // is shown.
        message.value = e.message ?: "No pudimos guardar las terminales."
    } finally {
        saving.value = false
    }
}

/** Carga las terminales del negocio en [terminals]; un error queda en [message]. */
internal suspend fun reloadPaymentTerminals(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    terminals: MutableState<List<ErpPaymentTerminal>>,
) {
    // Clears any previous error before fetching, so a successful reload leaves no stale message.
    loading.value = true
    message.value = null
    try {
        // Sorted ascending by priority, so the display order matches the order persistTerminalSet
        // writes back.
        terminals.value = ErpApi.getPaymentTerminals(apiBaseUrl, accessToken, businessId).sortedBy { it.priority }
    } catch (e: Exception) {
        message.value = e.message ?: "No pudimos cargar las terminales."
    } finally {
        loading.value = false
    }
}

/** Fila de una terminal: activa, subir/bajar, nombre, proveedor y estado. */
@Composable
internal fun PaymentTerminalConfigSectionTerminalContent(
    color: Color,
    terminal: ErpPaymentTerminal,
    scope: CoroutineScope,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    index: Int,
    terminals: MutableState<List<ErpPaymentTerminal>>,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A small rounded dot in the colour chosen by the caller.
        Box(Modifier.size(12.dp).background(color, RoundedCornerShape(6.dp)))
        Column(Modifier.weight(1f)) {
            Text(terminal.label, fontWeight = FontWeight.SemiBold, color = Color(0xFF1B1915))
            Text("${terminal.provider} · ${terminal.status}", fontSize = 12.sp, color = Color(0xFF6F6355))
            // The last error line appears only when the terminal reports one.
            if (terminal.lastError.isNotBlank()) Text(terminal.lastError, fontSize = 12.sp, color = AppColors.danger)
        }
        // Up and down receive this row's index within the current list and are disabled while a
        // save is in progress.
        IconButton(onClick = MoveTerminalUp(index, scope, terminals, apiBaseUrl, accessToken, businessId, saving, message), enabled = !saving.value) {
            Icon(Icons.Filled.KeyboardArrowUp, "Subir")
        }
        IconButton(onClick = MoveTerminalDown(index, scope, terminals, apiBaseUrl, accessToken, businessId, saving, message), enabled = !saving.value) {
            Icon(Icons.Filled.KeyboardArrowDown, "Bajar")
        }
        // The switch reflects terminal.enabled and is disabled while saving; toggling goes through
        // terminalCheckedHandler with the whole list.
        Switch(
            checked = terminal.enabled,
            onCheckedChange = terminalCheckedHandler(scope, terminals, terminal, apiBaseUrl, accessToken, businessId, saving, message),
            enabled = !saving.value,
        )
    }
}

/** Busca terminales Mercado Pago Point con el token de la cuenta y vincula la elegida. */
@Composable
internal fun MercadoPagoLinkDialog(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onSave: (ErpPaymentTerminal) -> Unit,
    onDismiss: () -> Unit,
) {
    // All dialog state is remembered here, so the account token and search results are dropped
    // once the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val mpAccessToken = remember { mutableStateOf("") }
    val storeId = remember { mutableStateOf("") }
    val posId = remember { mutableStateOf("") }
    val mpTerminals = remember { mutableStateOf<List<MercadoPagoPointTerminal>>(emptyList()) }
    val selectedTerminalId = remember { mutableStateOf("") }
    // The PDV-mode option is checked by default and is passed to linkMercadoPagoTerminal.
    val setPdvMode = remember { mutableStateOf(true) }
    val label = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Vincular Mercado Pago Point") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(mpAccessToken.value, { mpAccessToken.value = it }, label = { Text("Access token de Mercado Pago") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(storeId.value, { storeId.value = it }, label = { Text("Store ID") }, singleLine = true, modifier = Modifier.weight(1f))
                    OutlinedTextField(posId.value, { posId.value = it }, label = { Text("POS ID") }, singleLine = true, modifier = Modifier.weight(1f))
                }
                // Searching needs a non-blank account token and no request in progress.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            discoverMercadoPagoTerminals(apiBaseUrl, accessToken, businessId, loading, message, mpAccessToken, storeId, posId, mpTerminals, selectedTerminalId)
                        }
                    },
                    enabled = !loading.value && mpAccessToken.value.isNotBlank(),
                ) { Text("Buscar terminales") }
                // Tapping a row selects its id; the selected row gets the highlight background.
                mpTerminals.value.forEach { t ->
                    Row(
                        Modifier.fillMaxWidth().clickable { selectedTerminalId.value = t.id }
                            .background(if (t.id == selectedTerminalId.value) AppColors.primaryLite else Color.Transparent, RoundedCornerShape(8.dp))
                            .padding(8.dp),
                    ) {
                        Text("${t.id} · POS ${t.posId} · ${t.operatingMode}", fontSize = 13.sp)
                    }
                }
                OutlinedTextField(label.value, { label.value = it }, label = { Text("Nombre en la caja") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(setPdvMode.value, { setPdvMode.value = it })
                    Text("Pasar la terminal a modo PDV", fontSize = 13.sp)
                }
                message.value?.let { Text(it, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val selected = mpTerminals.value.firstOrNull { it.id == selectedTerminalId.value } ?: return@Button
                    scope.launch { linkMercadoPagoTerminal(apiBaseUrl, accessToken, businessId, selected, onSave, loading, message, setPdvMode, mpAccessToken, label) }
                },
                enabled = !loading.value && selectedTerminalId.value.isNotBlank(),
            ) { Text("Vincular") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

/** Terminales de pago del negocio: lista ordenada, activar, reordenar y agregar. */
@Composable
internal fun PaymentTerminalConfigSection(apiBaseUrl: String, accessToken: String, businessId: String) {
    val scope = rememberCoroutineScope()
    val terminals = remember { mutableStateOf<List<ErpPaymentTerminal>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val loadMessage = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // A counter whose only job is to change; each change re-keys the status text below so
    // isSupported and isLoggedIn are called again.
    val sumupStatusTick = remember { mutableStateOf(0) }
    // True while a login or reader action runs; it disables both of those buttons.
    val sumupAction = remember { mutableStateOf(false) }
    val affiliateDraft = remember { mutableStateOf("") }
    val showMpDialog = remember { mutableStateOf(false) }

    // Keyed on businessId, so switching business reloads the terminals.
    LaunchedEffect(businessId) { loadPaymentTerminals(apiBaseUrl, accessToken, businessId, loading, loadMessage, terminals) }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Terminales de pago", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { showMpDialog.value = true }, enabled = !saving.value, colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent)) {
                Text("Agregar Mercado Pago")
            }
            Button(
                onClick = {
                    scope.launch {
                        // The new terminal id is "pt-" followed by the current time in
                        // milliseconds.
                        AddTransbankTerminal(
                            ErpPaymentTerminal(id = "pt-${System.currentTimeMillis()}", provider = "transbank", label = "Transbank"),
                            terminals, apiBaseUrl, accessToken, businessId, saving, message,
                        )()
                    }
                },
                enabled = !saving.value,
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
            ) { Text("Agregar Transbank") }
            // This add button appears only while no terminal has that provider, so it cannot add a
            // second one.
            if (terminals.value.none { it.provider == "sumup" }) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The action object is invoked with the launched coroutine's scope.
                            PaymentTerminalConfigSectionSaveAction(
                                ErpPaymentTerminal(id = "pt-${System.currentTimeMillis()}", provider = "sumup", label = "SumUp"),
                                terminals, apiBaseUrl, accessToken, businessId, saving, message, sumupStatusTick,
                            )(this)
                        }
                    },
                    enabled = !saving.value,
                ) { Text("Agregar SumUp") }
            }
        }
        // Load errors come from loadMessage and are shown in the danger colour; save results come
        // from message in normal text.
        loadMessage.value?.let { Text(it, color = AppColors.danger, fontSize = 13.sp) }
        if (message.value.isNotBlank()) Text(message.value, color = AppColors.textPrimary, fontSize = 13.sp)
        // The settings card uses the first terminal with this provider and is shown only while one
        // exists.
        terminals.value.firstOrNull { it.provider == "sumup" }?.let { sumup ->
            Column(Modifier.fillMaxWidth().background(AppColors.surface, RoundedCornerShape(12.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                key(sumupStatusTick.value) {
                    Text(
                        "SumUp: " + if (!SumUpPos.isSupported()) "no disponible en este equipo"
                        else if (SumUpPos.isLoggedIn()) "sesión iniciada" else "sin sesión",
                        fontSize = 13.sp,
                    )
                }
                OutlinedTextField(affiliateDraft.value, { affiliateDraft.value = it }, label = { Text("Affiliate Key") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = {
                        scope.launch { saveAffiliateKey(affiliateDraft, terminals, sumup, apiBaseUrl, accessToken, businessId, saving, message, sumupStatusTick) }
                    }, enabled = !saving.value) { Text("Guardar") }
                    // Login and reader buttons need device support and no other action running.
                    OutlinedButton(onClick = { startSumUpLogin(sumupAction, affiliateDraft, message, sumupStatusTick) }, enabled = SumUpPos.isSupported() && !sumupAction.value) {
                        Text("Iniciar sesión")
                    }
                    OutlinedButton(onClick = { openSumUpReaderPage(sumupAction, message, sumupStatusTick) }, enabled = SumUpPos.isSupported() && !sumupAction.value) {
                        Text("Lector")
                    }
                }
            }
        }
        // The list is read once per composition, and the item key and content functions get this
        // same snapshot.
        val list = terminals.value
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = list.size,
                key = PaymentTerminalConfigSectionItemKeyFunction({ _, t -> t.id }, list),
                contentType = PaymentTerminalConfigSectionItemTypeFunction(list),
            ) { i ->
                PaymentTerminalConfigSectionItemContent(list, scope, apiBaseUrl, accessToken, businessId, terminals, saving, message)(this, i)
            }
        }
    }
    // onSave closes the dialog before the new terminal is added in the background.
    if (showMpDialog.value) {
        MercadoPagoLinkDialog(
            apiBaseUrl, accessToken, businessId,
            onSave = { t ->
                showMpDialog.value = false
                scope.launch { AddMercadoPagoTerminal(t, terminals, apiBaseUrl, accessToken, businessId, saving, message)() }
            },
            onDismiss = { showMpDialog.value = false },
        )
    }
}
