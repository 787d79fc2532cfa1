/*
 * Builds the charge dialog for a restaurant table and the helper that splits an amount among
 * diners. The dialog keeps its mode, typed amount, customer, payment method and diner count in
 * remembered state. The total is worked out again on every recomposition, from either the typed
 * amount or the order subtotal. splitChargeCents only feeds a preview line. The caller gets the
 * mode key, the typed amount in cents, the customer text and the payment key through onConfirm,
 * and decides what to charge.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors

/** Reparte [totalCents] entre [persons]: partes iguales en pesos enteros, el resto va a las primeras. */
internal fun splitChargeCents(totalCents: Long, persons: Int): List<Long> {
    // With one person, zero, or a negative count, the whole total comes back as a single share, so
    // the division below never sees a zero divisor.
    if (persons <= 1) return listOf(totalCents)
    val pesos = totalCents / 100
    val base = pesos / persons
    val extra = (pesos % persons).toInt()
    // Whole pesos are shared evenly, and the first pesos % persons shares get one extra peso. Any
    // sub-peso remainder goes only to the first share, so the parts always add up to the total.
    // Example: 1050 cents among 3 gives pesos 10, base 3, extra 1, so the shares are [400 + 50,
    // 300, 300] = [450, 300, 300].
    return List(persons) { i -> (base + if (i < extra) 1 else 0) * 100 + if (i == 0) totalCents % 100 else 0 }
}

/**
 * The first element of each pair is the key that onConfirm receives as the mode; the second is
 * only the chip label.
 */
private val chargeModes = listOf("dish" to "Por plato", "person" to "Mesa completa", "amount" to "Monto")
/**
 * These keys are passed to onConfirm as the payment method; the chips show them through
 * paymentKeyLabel.
 */
private val chargePayments = listOf("EFECTIVO", "TARJETA", "TRANSFERENCIA")

/**
 * Cobro de una mesa: modo (por plato, mesa completa o un monto), medio de pago y cliente; muestra la
 * cuenta dividida entre comensales. [onConfirm] recibe (modo, monto en centavos, cliente, medio de pago).
 */
@Composable
internal fun TableChargeDialog(
    tableName: String,
    order: TableOrder?,
    onDismiss: () -> Unit,
    onConfirm: (String, Long, String, String) -> Unit,
) {
    val mode = remember { mutableStateOf("dish") }
    val amount = remember { mutableStateOf("") }
    val customer = remember { mutableStateOf("") }
    val payMethod = remember { mutableStateOf(chargePayments.first()) }
    // Starts at the order's covers and never below 1, also when there is no order.
    val persons = remember { mutableStateOf(maxOf(order?.covers ?: 1, 1)) }
    // Every non-digit is dropped and the rest is read as whole pesos, so "12.500" becomes 12500
    // pesos, or 1250000 cents. An empty or too-long input gives 0.
    val customCents = (amount.value.filter { it.isDigit() }.toLongOrNull() ?: 0L) * 100
    // The per-dish and whole-table modes both charge the order subtotal; they differ only in the
    // item list shown. A null order totals 0.
    val total = if (mode.value == "amount") customCents else order?.subtotalCents ?: 0L
    // customCents is sent to onConfirm in every mode, not only in the amount mode, and the confirm
    // button stays disabled while total is 0.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Cobrar $tableName", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                IconButton(onClick = onDismiss) { closeIconLambda() }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    chargeModes.forEach { (key, label) -> FilterChip(mode.value == key, { mode.value = key }, { Text(label) }) }
                }
                if (mode.value == "dish") order?.items.orEmpty().forEach { item ->
                    Row { Text("${item.quantity} × ${item.name}", Modifier.weight(1f), fontSize = 13.sp); Text(formatCLP(item.lineTotalCents), fontSize = 13.sp) }
                }
                if (mode.value == "amount") OutlinedTextField(
                    amount.value, { amount.value = it }, label = { Text("Monto a cobrar ($)") }, singleLine = true,
                    modifier = Modifier.testTag("charge-amount"),
                )
                Text("Total: ${formatCLP(total)}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Dividir entre", fontSize = 13.sp)
                    // The diner count cannot go below 1 and has no upper bound.
                    androidx.compose.material3.TextButton({ persons.value = (persons.value - 1).coerceAtLeast(1) }) { Text("−") }
                    Text("${persons.value}")
                    androidx.compose.material3.TextButton({ persons.value += 1 }) { Text("+") }
                    // The split is only a preview; it is not passed to onConfirm.
                    if (persons.value > 1) Text(
                        splitChargeCents(total, persons.value).joinToString(" / ") { formatCLP(it) },
                        fontSize = 12.sp, color = AppColors.textSecondary,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    chargePayments.forEach { m -> FilterChip(payMethod.value == m, { payMethod.value = m }, { Text(paymentKeyLabel(m)) }) }
                }
                OutlinedTextField(customer.value, { customer.value = it }, label = { Text("Cliente (opcional)") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(mode.value, customCents, customer.value, payMethod.value) },
                enabled = total > 0,
                modifier = Modifier.testTag("charge-confirm"),
            ) { Text("Cobrar ${formatCLP(total)}") }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss, content = cancelButtonLambda) },
    )
}
