package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors

// Dialog for voiding a sale: a title with the customer and total, a reason field and the
// customer's RUT, name and email fields, plus the cancel and confirm buttons.
@Composable
fun VoidSaleDialog(
    sale: RecentSaleSummary,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String, String) -> Unit,
    loading: Boolean,
) {
    // The fields start empty on every entry into composition and are not prefilled from the sale.
    // The remember has no key, so if the same dialog is recomposed with a different sale, the
    // typed text stays.
    var reason by remember { mutableStateOf("") }
    var customerRut by remember { mutableStateOf("") }
    var customerName by remember { mutableStateOf("") }
    var customerEmail by remember { mutableStateOf("") }

    AlertDialog(
        // The dialog cannot be dismissed while the void request is running
        onDismissRequest = { if (!loading) onDismiss() },
        confirmButton = {
            Button(
                onClick = { onConfirm(reason, customerRut, customerName, customerEmail) },
                enabled = !loading,
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("Anular")
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                enabled = !loading,
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("Cancelar")
            }
        },
        title = {
            Column {
                Text(
                    "Anular venta",
                    color = Color(0xFFC62828),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A blank customer name shows as "Cliente", so the subtitle is never just " -
                // $total". The total is passed in cents and formatCurrency renders it.
                Text(
                    "${sale.customerName.ifBlank { "Cliente" }} - ${formatCurrency(sale.totalCents)}",
                    color = AppColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // All four fields are single-line. Pressing Enter cannot add a newline to any
                // value sent to onConfirm.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    label = { Text("Motivo") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                )
                OutlinedTextField(
                    value = customerRut,
                    onValueChange = { customerRut = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    label = { Text("RUT cliente") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                )
                OutlinedTextField(
                    value = customerName,
                    onValueChange = { customerName = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    label = { Text("Nombre cliente") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                )
                OutlinedTextField(
                    value = customerEmail,
                    onValueChange = { customerEmail = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                    label = { Text("Email cliente") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                )
            }
        },
    )
}
