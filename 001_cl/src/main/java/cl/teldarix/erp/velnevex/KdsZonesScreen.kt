/*
 * Lets staff manage the kitchen-display zones of one business, each a name tied to a station key
 * with an active flag. KdsZonesScreen loads the zones once per businessId, lists them, and uses
 * one dialog for both adding and editing. The dialog's name and station fields are shared state,
 * reset for a new zone and filled from the zone being edited. Saving runs in the screen's
 * coroutine scope through CreateZone or saveKdsZone, which are given the saving flag, error
 * message and zone list. onBack returns control to the caller; in KdsScreen that reloads the
 * zones.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Tarjeta de una zona KDS: nombre, estación, activa y sus acciones. */
@Composable
internal fun KdsZoneCard(zone: KdsZoneConfig, saving: Boolean, onEdit: () -> Unit, onToggleActive: () -> Unit, onDelete: () -> Unit) {
    // While saving is true, the switch and both buttons are disabled; the switch ignores its new
    // value and only calls onToggleActive.
    Surface(shape = RoundedCornerShape(12.dp), color = Color.White, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(zone.name, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
                Text("Estación: ${zone.stationFilter}" + if (zone.isActive) "" else " · Inactiva", fontSize = 12.sp, color = AppColors.textSecondary)
            }
            Switch(checked = zone.isActive, onCheckedChange = { onToggleActive() }, enabled = !saving)
            IconButton(onClick = onEdit, enabled = !saving) { Icon(Icons.Filled.Edit, "Editar") }
            IconButton(onClick = onDelete, enabled = !saving) { Icon(Icons.Filled.Delete, "Eliminar", tint = AppColors.danger) }
        }
    }
}

/** Zonas del KDS: crear, renombrar y cambiar su estación, activar/desactivar y eliminar. */
@Composable
fun KdsZonesScreen(apiBaseUrl: String, accessToken: String, businessId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val zones = remember { mutableStateOf<List<KdsZoneConfig>>(emptyList()) }
    // True while a save is in progress; it disables the card controls and the Save button.
    val saving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Non-null while an existing zone is being edited, which also opens the dialog.
    val editingZone = remember { mutableStateOf<KdsZoneConfig?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    // Form fields shared by the add and edit modes of the dialog.
    val name = remember { mutableStateOf("") }
    val station = remember { mutableStateOf("COCINA") }

    // Loads once per businessId. A cancellation is rethrown so that leaving the screen does not
    // show as an error; any other failure empties the list and shows the message.
    LaunchedEffect(businessId) {
        runCatching { ErpApi.getKdsZones(apiBaseUrl, accessToken, businessId) }
            .onSuccess { zones.value = it }
            .onFailure {
                if (it is CancellationException) throw it
                zones.value = emptyList()
                errorMessage.value = it.message ?: "No se pudieron cargar las zonas."
            }
    }
    // Opening the editor copies that zone's name and station into the form; clearing editingZone
    // leaves the fields as they were.
    LaunchedEffect(editingZone.value) { editingZone.value?.let { name.value = it.name; station.value = it.stationFilter } }

    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { Text("Volver") }
            Text("Zonas KDS", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
            // A new zone starts with an empty name and the "COCINA" station.
            Button(
                onClick = { name.value = ""; station.value = "COCINA"; showAddDialog.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
            ) { Text("Nueva zona", color = Color.White) }
        }
        errorMessage.value?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }
        // The empty hint is hidden while a load error is shown, because the list is then empty due
        // to that error.
        if (zones.value.isEmpty() && errorMessage.value == null) Text("Sin zonas. Los pedidos van a COCINA.", color = AppColors.textSecondary)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are addressed by index, and each one is rendered by ZoneItemContent with the
            // shared state it needs.
            items(zones.value.size, itemContent = { i ->
                ZoneItemContent(zones.value, scope, apiBaseUrl, accessToken, businessId, saving, editingZone, errorMessage, zones)(this, i)
            })
        }
    }

    // One dialog serves both modes; editing is captured at composition, so a save applies to the
    // zone that was opened.
    if (showAddDialog.value || editingZone.value != null) {
        val editing = editingZone.value
        // Closing clears both flags, whichever mode was open.
        val close = { showAddDialog.value = false; editingZone.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (editing == null) "Nueva zona" else "Editar zona") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("Nombre") }, singleLine = true)
                    // Station text is upper-cased as typed, because KdsScreen matches an
                    // upper-cased notes tag against stationFilter exactly.
                    OutlinedTextField(station.value, { station.value = it.uppercase() }, label = { Text("Estación") }, singleLine = true)
                }
            },
            confirmButton = {
                Button(enabled = !saving.value && name.value.isNotBlank(), onClick = {
                    scope.launch {
                        // Save needs a non-blank name and no save in progress; a new zone with a
                        // blank station sends null, while an edit sends the trimmed station even
                        // when it is blank.
                        if (editing == null) {
                            CreateZone(saving, errorMessage, apiBaseUrl, accessToken, businessId, name.value.trim(), station.value.trim().ifBlank { null }, zones, showAddDialog)()
                        } else {
                            saveKdsZone(saving, errorMessage, apiBaseUrl, accessToken, businessId, editing, name.value.trim(), station.value.trim(), zones, editingZone)
                        }
                    }
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancelar") } },
        )
    }
}
