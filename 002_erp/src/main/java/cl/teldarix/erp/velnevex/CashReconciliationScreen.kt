/*
 * Renders the shift-close cash reconciliation. The caller supplies the opening cash and per-method
 * sales totals in cents. The cashier types the counted cash and the amount the card terminal
 * settled, and each recomposition derives the cash, card and combined differences from them. Typed
 * amounts are whole units multiplied by 100, so all arithmetic stays in cents and fmt converts
 * back for display. The close button is enabled once the cash count is non-empty; the card field
 * may stay empty. The button opens a confirmation dialog, and only its confirm button calls
 * onCloseShift with the counted cash in cents and a note built by cuadreDetailNote.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors

@Composable
fun CashReconciliationTab(
    openingCashCents: Long,
    salesSummary: PaymentSummary,
    onCloseShift: (Long, String) -> Unit, // (actualCash, detail note)
) {
    // These three values are remembered so typed input and the dialog flag survive recomposition;
    // everything computed from them below is recalculated on every pass.
    var actualCashText by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var showConfirm by remember { mutableStateOf(false) }

    // Input is whole units, so "1500" becomes 150000 cents; an empty field, or a digit string too
    // long for a Long, parses to null and counts as 0.
    val actualCash = (actualCashText.toLongOrNull() ?: 0L) * 100
    // Only cash sales add to the drawer; debit, credit, transfer and other payments are not
    // expected in it.
    val expected = openingCashCents + salesSummary.cashCents
    // Positive means more cash was counted than expected. Example: opening 2000000 plus cash sales
    // 500000 gives 2500000; counted "25100" gives 2510000, so diff is +10000 cents, shown as
    // Sobrante +$100.
    val diff = actualCash - expected
    // Green for a surplus, red for a shortage, neutral when balanced; diffLabel follows the same
    // sign rule and both are reused in the dialog.
    val diffColor = when {
        diff > 0 -> Color(0xFF2E7D32)
        diff < 0 -> Color(0xFFC62828)
        else -> AppColors.textPrimary
    }
    val diffLabel = when {
        diff > 0 -> "Sobrante"
        diff < 0 -> "Faltante"
        else -> "Cuadrado"
    }

    // ── Cuadre de tarjeta (debito + credito) ─────────────────────
    // El efectivo se cuenta fisico; las tarjetas las liquida el TERMINAL POS
    // (el comprobante de cierre del terminal). Se compara lo vendido por
    // tarjeta contra lo que el terminal dice que entro.
    var cardSettledText by remember { mutableStateOf("") }
    // Parsed the same way as the cash count; while this field is empty cardSettled is 0, so
    // cardDiff equals minus the whole expected card total.
    val cardSettled = (cardSettledText.toLongOrNull() ?: 0L) * 100
    // Only debit and credit are compared with the terminal; transfer and other sales are left out
    // of the card check.
    val cardExpected = salesSummary.debitCents + salesSummary.creditCents
    val cardDiff = cardSettled - cardExpected
    // Summing lets a cash surplus cancel a card shortage of the same size, which selects the hint
    // branch further down.
    val totalDiff = diff + cardDiff

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Cuadre de Caja", color = Color(0xFF16212B), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Reconciliacion de efectivo del turno", color = AppColors.textSecondary, fontSize = 12.sp)

        // Caja inicial
        CashCard("Caja inicial", openingCashCents, Color(0xFF1565C0))

        // Efectivo esperado (inicial + cobros efectivo)
        CashCard("Efectivo esperado", expected, Color(0xFF2E7D32), sub = "Inicial + ventas efectivo")

        // Desglose de ventas por metodo
        Text("Ventas por metodo de pago", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = AppColors.surfaceAlt,
            border = BorderStroke(1.dp, AppColors.border),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PayRow("Efectivo", salesSummary.cashCents, Color(0xFF2E7D32))
                PayRow("Debito", salesSummary.debitCents, Color(0xFF1565C0))
                PayRow("Credito", salesSummary.creditCents, Color(0xFF7B1FA2))
                PayRow("Transferencia", salesSummary.transferCents, Color(0xFF00838F))
                // Otros appears only when positive, while the other four method rows show even at
                // zero.
                if (salesSummary.otherCents > 0) PayRow("Otros", salesSummary.otherCents, Color(0xFF757575))
                HorizontalDivider(color = AppColors.border)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Total ventas", fontWeight = FontWeight.Bold)
                    // The total comes from the summary itself, not from adding up the rows shown
                    // above.
                    Text(fmt(salesSummary.totalCents), fontWeight = FontWeight.Bold)
                }
            }
        }

        // Conteo real
        Text("Conteo real", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = AppColors.surfaceAlt,
            border = BorderStroke(1.dp, AppColors.border),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Non-digits are stripped on every keystroke, so separators or a minus sign never
                // reach the parse, which only sees digits or an empty string.
                OutlinedTextField(
                    value = actualCashText,
                    onValueChange = { actualCashText = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Efectivo contado") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Notas (opcional)") },
                    maxLines = 3,
                )

                // ── Cuadre tarjeta contra el terminal POS ──
                Text(
                    "Terminal de pagos (tarjeta)",
                    color = Color(0xFF16212B),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Same digit-only filtering as the cash count; the "$" prefix is decoration and is
                // not part of the stored text.
                OutlinedTextField(
                    value = cardSettledText,
                    onValueChange = { cardSettledText = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Liquidado por el terminal") },
                    leadingIcon = { Text("$") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Esperado según sistema", color = AppColors.textSecondary, fontSize = 13.sp)
                    Text(fmt(cardExpected), color = Color(0xFF16212B), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                // Same sign-to-color rule as the cash difference, applied to the card comparison.
                val cardDiffColor = when {
                    cardDiff > 0 -> Color(0xFF2E7D32)
                    cardDiff < 0 -> Color(0xFFC62828)
                    else -> AppColors.textPrimary
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        when {
                            cardDiff > 0 -> "Sobrante tarjeta (¿venta mal clasificada?)"
                            cardDiff < 0 -> "Faltante tarjeta (¿venta mal clasificada?)"
                            else -> "Tarjeta cuadrada"
                        },
                        color = cardDiffColor, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                    // Zero prints as $0, positives get an explicit +, and negatives already carry
                    // the minus from fmt.
                    val cd = if (cardDiff == 0L) "$0" else "${if (cardDiff > 0) "+" else ""}${fmt(cardDiff)}"
                    Text(cd, color = cardDiffColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Diferencia de EFECTIVO
        val bg = when {
            // A balanced drawer gets a green tint, a surplus the neutral alternate surface, and a
            // shortage a pink tint.
            diff == 0L -> Color(0xFFE8F5E9)
            diff > 0 -> AppColors.surfaceAlt
            else -> Color(0xFFFCE4EC)
        }
        Surface(shape = RoundedCornerShape(10.dp), color = bg) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text(diffLabel, color = diffColor, fontWeight = FontWeight.SemiBold)
                    Text("Diferencia", color = AppColors.textSecondary, fontSize = 11.sp)
                }
                // Only the positive case adds a sign by hand, because fmt already prefixes
                // negatives with a minus.
                val s = when {
                    diff == 0L -> "$0"
                    diff > 0 -> "+${fmt(diff)}"
                    else -> fmt(diff)
                }
                Text(s, color = diffColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Reached only when cardDiff exactly offsets a nonzero cash difference, e.g. cash +5000
        // and card -5000 cents. In every other case, including both being zero, the total row is
        // shown instead.
        if (totalDiff == 0L && diff != 0L) {
            // La diferencia de efectivo queda compensada por la de tarjeta
            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFE3F2FD)) {
                Text(
                    "La diferencia de caja se compensa con la tarjeta: revisa si una venta quedó mal clasificada.",
                    modifier = Modifier.padding(12.dp),
                    fontSize = 12.sp,
                )
            }
        } else {
            // Diferencia TOTAL (efectivo + tarjeta)
            Surface(shape = RoundedCornerShape(10.dp), color = if (totalDiff == 0L) Color(0xFFE8F5E9) else Color(0xFFFCE4EC)) {
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("Diferencia TOTAL (caja + tarjeta)", color = Color(0xFF16212B), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Sign handling matches the card row: $0, an explicit + for positives, fmt's
                    // minus for negatives.
                    val s = if (totalDiff == 0L) "$0" else "${if (totalDiff > 0) "+" else ""}${fmt(totalDiff)}"
                    // Green only at exactly zero; any nonzero total is red whatever its sign.
                    Text(s, color = if (totalDiff == 0L) Color(0xFF2E7D32) else Color(0xFFC62828), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Boton cerrar turno
        Button(
            onClick = { showConfirm = true },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = actualCashText.isNotBlank(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
        ) {
            Text("Cerrar Turno", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
    }

    // Confirmacion
    if (showConfirm) {
        // Tapping outside or Cancelar only clears the flag. Confirm clears it first, then calls
        // onCloseShift with the values from the composition that built this dialog.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Confirmar cierre de turno") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Repeats the figures behind the decision so the cashier sees what will be
                    // submitted before closing.
                    Text("Inicial: ${fmt(openingCashCents)}")
                    Text("Efectivo: ${fmt(salesSummary.cashCents)}")
                    Text("Esperado: ${fmt(expected)}")
                    Text("Contado: ${fmt(actualCash)}")
                    Text("Tarjeta esperada: ${fmt(cardExpected)} · Liquidada: ${fmt(cardSettled)}")
                    // The amount is absolute because diffLabel already states surplus or shortage;
                    // a balanced drawer reads "Cuadrado: $0".
                    Text("$diffLabel: ${fmt(Math.abs(diff))}", color = diffColor, fontWeight = FontWeight.Bold)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirm = false
                        onCloseShift(
                            actualCash,
                            cuadreDetailNote(actualCash, expected, cardExpected, cardSettled, notes),
                        )
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                ) { Text("Cerrar") }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancelar") } },
        )
    }
}

/**
 * Background and border are both derived from the one accent color, at 8% and 20% alpha; the
 * subtitle line appears only when sub is given.
 */
@Composable
private fun CashCard(title: String, amount: Long, color: Color, sub: String? = null) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = color.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.2f)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(title, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                if (sub != null) Text(sub, color = AppColors.textSecondary, fontSize = 10.sp)
            }
            Text(fmt(amount), color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * An 8dp rounded dot in the method's color marks each row; zero or negative amounts are dimmed to
 * secondary text.
 */
@Composable
private fun PayRow(label: String, cents: Long, color: Color) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(modifier = Modifier.size(8.dp), shape = RoundedCornerShape(4.dp), color = color) {}
            Text(label, fontSize = 13.sp)
        }
        Text(
            fmt(cents),
            color = if (cents > 0) AppColors.textPrimary else AppColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Takes the absolute value, drops the cents by integer division and groups thousands with the
 * default locale's separator. The minus goes before the dollar sign, so -1234567 becomes 12345 and
 * prints "-$12,345" under a comma-grouping locale. Any amount under 100 cents in either direction
 * prints as $0.
 */
private fun fmt(cents: Long): String {
    val abs = kotlin.math.abs(cents)
    val f = "%,d".format(abs / 100)
    // "$$f" is a literal dollar sign followed by the template value f.
    return if (cents < 0) "-$$f" else "$$f"
}
