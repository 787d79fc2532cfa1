package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun CashPaymentDialog(
    totalCents: Long, onConfirm: (Long) -> Unit, onDismiss: () -> Unit,
) {
    var paidText by remember { mutableStateOf("") }
    // Amounts are entered in whole pesos while the caller works in cents, so the total is
    // converted once here. For example, 1250000 cents gives 12500.0.
    val totalCLP = totalCents / 100.0
    // Empty or unparseable input counts as zero. That keeps the confirm button disabled and hides
    // both the shortfall and change lines.
    val paidAmount = paidText.toDoubleOrNull() ?: 0.0
    // This is negative while the customer is short. For example, a 12500.0 total with "20000"
    // typed gives 7500.0 change.
    val vuelto = paidAmount - totalCLP

    // Confirming is allowed only when the received amount covers the total. The callback gets the
    // received amount in cents, truncated by toLong, not the change.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Pago en efectivo", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Total: ${cl.teldarix.erp.util.DianFormatter.formatPesos(totalCents)}",
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = paidText,
                    onValueChange = { paidText = it },
                    label = { Text("Monto recibido") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                // Quick amount buttons
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                    // Each quick button replaces the typed amount rather than adding to it. The
                    // label uses integer division, so 5000 shows as "$5k".
                    listOf(5000, 10000, 20000, 50000).forEach { amount ->
                        OutlinedButton(
                            onClick = { paidText = amount.toString() },
                            modifier = Modifier.weight(1f),
                            contentPadding = ButtonDefaults.ContentPadding,
                            shape = RoundedCornerShape(8.dp)
                        ) { Text("$${amount/1000}k", style = MaterialTheme.typography.labelSmall, fontSize = androidx.compose.ui.unit.TextUnit(11f, androidx.compose.ui.unit.TextUnitType.Sp)) }
                    }
                }
                // The shortfall only appears once something positive has been entered, so an empty
                // field shows no error.
                if (paidAmount > 0 && paidAmount < totalCents/100.0) {
                    Text("Faltan ${cl.teldarix.erp.util.DianFormatter.formatPesos(((totalCents/100 - paidAmount)*100).toLong())}",
                        color = MaterialTheme.colorScheme.error)
                }
                // Change is shown only when the amount is strictly above the total. An exact
                // payment shows neither line.
                if (vuelto > 0) {
                    Text("Vuelto: ${cl.teldarix.erp.util.DianFormatter.formatPesos((vuelto*100).toLong())}",
                        color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)
                }
            }
                    },
        confirmButton = {
            Button(onClick = { onConfirm((paidAmount * 100).toLong()) },
                enabled = paidAmount >= totalCLP,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945)),
                shape = RoundedCornerShape(8.dp)) { Text("Confirmar") }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(8.dp)) { Text("Cancelar") }
        },
    )
}

@Composable
fun VoidSaleDialog(
    loading: Boolean, onConfirm: (String, String, String, String) -> Unit, onDismiss: () -> Unit,
) {
    // Each text field lives only as long as the dialog, so reopening it starts empty.
    var reason by remember { mutableStateOf("") }
    var cRut by remember { mutableStateOf("") }
    var cName by remember { mutableStateOf("") }
    var cEmail by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Anular venta", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // The reason is the only required field. The confirm button stays disabled while
                // it is blank or a void is in progress.
                OutlinedTextField(value = reason, onValueChange = { reason = it },
                    label = { Text("Motivo") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                Text("Datos del cliente (opcional para clientes regulares)",
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // The customer fields are passed to onConfirm as typed and may be empty strings.
                OutlinedTextField(value = cRut, onValueChange = { cRut = it },
                    label = { Text("RUT cliente") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(4.dp))
                OutlinedTextField(value = cName, onValueChange = { cName = it },
                    label = { Text("Razón social / nombre") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(4.dp))
                OutlinedTextField(value = cEmail, onValueChange = { cEmail = it },
                    label = { Text("Correo cliente") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(reason, cRut, cName, cEmail) },
                enabled = reason.isNotBlank() && !loading,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
                shape = RoundedCornerShape(8.dp)) {
                // The spinner replaces the label while loading, and the button is disabled then,
                // so a second tap cannot resend.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Anular", fontWeight = FontWeight.SemiBold)
                }
            }
        },
    )
}

@Composable
fun ReprintReceiptDialog(
    shareMode: Boolean, inParksAuthConfigured: Boolean,
    selectedPrinterName: String?, onPrint: suspend (Boolean) -> String?, onPickPrinter: () -> Unit,
    onShare: () -> Unit, onDismiss: () -> Unit,
) {
    var printing by remember { mutableStateOf(false) }
    var printResult by remember { mutableStateOf<String?>(null) }
    // This scope belongs to the composition. Leaving the dialog cancels an in-flight print, and
    // the finally block still runs.
    val scope = rememberCoroutineScope()
    // The only confirm action closes the dialog. Sharing and printing are triggered by the buttons
    // in the extra content.
    IopAlertDialog(
        onDismiss = onDismiss,
        title = "Re-imprimir boleta",
        subtitle = "Elige cómo obtener el comprobante.",
        icon = Icons.Rounded.Print,
        iconTint = OkColor, iconBg = Color(0xFFF3FFBD),
        surfaceColor = Color.White, textColor = IopColors.Charcoal, subtitleColor = IopColors.Gray,
        confirmLabel = "Cerrar",
        confirmColor = OkColor,
        confirmEnabled = true,
        onConfirm = { onDismiss() },
        extraContent = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Button(onClick = onShare, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp)) {
                    Text("Compartir PDF del comprobante")
                }
                // Printing runs in a coroutine; the state is reset even if it fails.
                Button(onClick = {
                    scope.launch {
                        // Setting this before the call disables the print button, so two prints
                        // cannot overlap.
                        printing = true
                        try {
                            // A null result hides the message line. A non-null one replaces any
                            // earlier message.
                            printResult = onPrint(shareMode)
                        } finally {
                            printing = false
                        }
                    }
                }, enabled = !printing, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp)) {
                    if (printing) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Imprimir comprobante")
                    }
                }
                printResult?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
            }
        },
    )
}
