/*
 * A Compose dialog for managing restaurant zones. It keeps no zone data of its own: every add,
 * rename and delete goes out through a callback, and the caller must pass an updated zones list
 * for the change to show. Four remembered state values drive it: the draft for a new zone, the row
 * being renamed, that row's draft text, and the zone waiting for delete confirmation. Deleting
 * takes two steps: the row's delete button only records the zone, and a second dialog shown while
 * that value is set makes the onDelete call.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors

/** Zone Manager Dialog — list, add, rename, delete zones */
@Composable
fun ZoneManagerDialog(
    zones: List<String>,
    onAdd: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Draft text for the add row. It is cleared only after a successful add.
    var newName by remember { mutableStateOf("") }
    // Name of the zone whose row is in edit mode, or null. Because rows are matched by name, only
    // one row can be edited at a time, and pressing Edit on another row moves edit mode there.
    var editZone by remember { mutableStateOf<String?>(null) }
    // Draft text for the rename field. It is filled with the zone's current name each time Edit is
    // pressed.
    var editName by remember { mutableStateOf("") }
    // Zone waiting for delete confirmation. While it is non-null, the second dialog at the end of
    // this function is shown.
    var delConfirm by remember { mutableStateOf<String?>(null) }

    // The confirm slot is empty because the close button sits inside the text content. Tapping
    // outside the dialog calls the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text("Gestionar Zonas", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(min = 320.dp, max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Organiza mesas por piso, area o seccion del restaurante.", fontSize = 12.sp, color = Color(0xFF888888))
                Spacer(Modifier.height(4.dp))

                // Zone list
                zones.forEach { z ->
                    Surface(shape = RoundedCornerShape(10.dp), color = AppColors.surfaceAlt) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The row being renamed swaps its label and edit button for a text
                            // field with save and cancel buttons.
                            if (editZone == z) {
                                OutlinedTextField(
                                    value = editName, onValueChange = { editName = it },
                                    modifier = Modifier.weight(1f).height(40.dp),
                                    singleLine = true,
                                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = AppColors.accent),
                                )
                                // A rename is sent only when the draft is not blank and differs
                                // from the old name, and the trimmed draft is what gets passed.
                                // For example, renaming "Bar" to " Barra " calls onRename("Bar",
                                // "Barra"). Edit mode closes whether or not a rename was sent.
                                IconButton(onClick = { if (editName.isNotBlank() && editName != z) onRename(z, editName.trim()); editZone = null }, modifier = Modifier.size(32.dp)) {
                                    Icon(Icons.Default.Check, "Guardar", Modifier.size(16.dp), tint = Color(0xFF10B981))
                                }
                                // Cancel leaves edit mode without any callback, and the draft is
                                // discarded.
                                IconButton(onClick = { editZone = null }, modifier = Modifier.size(32.dp)) {
                                    Icon(Icons.Default.Close, "Cancelar", Modifier.size(16.dp))
                                }
                            } else {
                                Icon(Icons.Default.LocationOn, null, Modifier.size(18.dp), tint = AppColors.accent)
                                Text(z, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                // Starts editing with the current name already in the field.
                                IconButton(onClick = { editZone = z; editName = z }, modifier = Modifier.size(32.dp)) {
                                    Icon(Icons.Default.Edit, "Renombrar", Modifier.size(16.dp), tint = AppColors.textSecondary)
                                }
                                // The delete button is hidden when only one zone remains, so the
                                // list cannot be emptied from this dialog.
                                if (zones.size > 1) {
                                    // This does not delete anything. It only records the zone,
                                    // which opens the confirmation dialog.
                                    IconButton(onClick = { delConfirm = z }, modifier = Modifier.size(32.dp)) {
                                        Icon(Icons.Default.DeleteOutline, "Eliminar", Modifier.size(16.dp), tint = Color(0xFFEF4444))
                                    }
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                // Add zone
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = newName, onValueChange = { newName = it },
                        modifier = Modifier.weight(1f).height(48.dp),
                        placeholder = { Text("Nueva zona...", fontSize = 13.sp) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = AppColors.accent),
                    )
                    // The button is disabled while the draft is blank, and the draft is trimmed
                    // before onAdd. For example, "  Patio " is added as "Patio". There is no check
                    // against existing names here.
                    Button(
                        onClick = { if (newName.isNotBlank()) { onAdd(newName.trim()); newName = "" } },
                        enabled = newName.isNotBlank(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945)),
                    ) { Icon(Icons.Default.Add, null, Modifier.size(16.dp)) }
                }

                Spacer(Modifier.height(8.dp))
                // Closes the dialog the same way as tapping outside it.
                Button(
                    onClick = onDismiss, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF0F0F5)),
                ) { Text("Cerrar", color = AppColors.textPrimary, fontSize = 13.sp) }
            }
        },
    )

    // Delete zone confirm
    val dz = delConfirm
    // delConfirm is copied into the local val dz because a delegated var cannot be smart-cast. The
    // non-null dz is also what the lambdas below capture, so onDelete gets the chosen zone even
    // though delConfirm is reset in the same click.
    if (dz != null) {
        // This dialog is composed after the manager dialog, so it is shown on top of it.
        // Confirming calls onDelete and then clears the pending zone. Cancelling or tapping
        // outside only clears it, with no callback.
        AlertDialog(
            onDismissRequest = { delConfirm = null },
            title = { Text("Eliminar zona?") },
            text = { Text("Se eliminara \"$dz\". Mesas se moveran a zona predeterminada.") },
            confirmButton = {
                Button(onClick = { onDelete(dz); delConfirm = null }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935))) { Text("Eliminar") }
            },
            dismissButton = { OutlinedButton(onClick = { delConfirm = null }, shape = RoundedCornerShape(8.dp)) { Text("Cancelar") } },
        )
    }
}
