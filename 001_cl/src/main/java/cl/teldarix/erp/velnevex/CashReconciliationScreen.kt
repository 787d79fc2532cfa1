/*
 * Renders the shift-close cash reconciliation tab. Typed peso amounts are converted to cents and
 * compared with the opening float plus the PaymentSummary sales totals, and the resulting
 * differences drive labels, colours and a closing dialog. Cash and card are reconciled separately,
 * then summed into a crossed difference that exposes sales recorded under the wrong method.
 * Closing takes two steps: the button only opens a confirmation, and the dialog's confirm button
 * passes the counted cash in cents and the note from cuadreDetailNote to onCloseShift. CashCard,
 * PayRow and fmt are private display helpers called from the tab.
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

/**
 * Every amount here is a Long in cents. The inputs live in remember, not rememberSaveable, so a
 * half-typed count is lost if the tab leaves the composition.
 */
@Composable
fun CashReconciliationTab(
    openingCashCents: Long,
    salesSummary: PaymentSummary,
    onCloseShift: (actualCashCents: Long, notes: String) -> Unit
) {
    // Holds whole pesos as digits only, because onValueChange strips every non-digit. An empty
    // string means nothing has been typed yet, and it also keeps the close button disabled.
    var actualCashText by remember { mutableStateOf("") }
    var notes         by remember { mutableStateOf("") }
    // The close button sets this, and dismiss, cancel or confirm clears it. While it is true, the
    // AlertDialog at the end of this function is shown.
    var showConfirm   by remember { mutableStateOf(false) }
    // Conciliacion de tarjeta: el total liquidado se toma del terminal de pagos, no de la caja.
    var cardSettledText by remember { mutableStateOf("") }

    // Converts whole pesos to cents, so "30000" becomes 3,000,000. Empty text, or a digit string
    // too long for Long, counts as 0.
    val actualCash    = (actualCashText.toLongOrNull() ?: 0L) * 100
    // The drawer is expected to hold only the opening float plus cash sales. Debit, credit,
    // transfer and other sales are not counted as drawer money.
    val expectedCash  = openingCashCents + salesSummary.cashCents
    // A positive value means more cash than expected. Example: an opening float of 2,000,000 plus
    // cash sales of 1,050,000 gives 3,050,000 expected; counting "30000" gives 3,000,000, so the
    // difference is -50,000 cents.
    val cashDiff      = actualCash - expectedCash

    val cashDiffColor = if (cashDiff > 0) Color(0xFF2E7D32) else if (cashDiff < 0) Color(0xFFC62828) else AppColors.textPrimary
    // Colour and label use the same three-way sign test, so they always agree. The label is reused
    // as the heading of the difference line in the confirm dialog.
    val cashDiffLabel = if (cashDiff > 0) "Sobrante" else if (cashDiff < 0) "Faltante" else "Cuadrado"

    // Tarjeta: se compara el total liquidado en el terminal contra debito + credito.
    val cardSettled       = (cardSettledText.toLongOrNull() ?: 0L) * 100
    // Transfers and other methods are left out of the card comparison.
    val cardExpected      = salesSummary.debitCents + salesSummary.creditCents
    // While the settled field is empty, cardSettled is 0, so cardDiff equals minus the expected
    // card total.
    val cardDiff          = cardSettled - cardExpected
    // Total cruzado = caja + tarjeta. Una venta registrada con un metodo pero cobrada
    // con el otro descuadra ambos con signos opuestos; el total cruzado los compensa.
    val crossedDiff       = cashDiff + cardDiff

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {

        Text("Cuadre de Caja", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF16212B))
        Text("Reconciliacion de efectivo del turno", fontSize = 12.sp, color = AppColors.textSecondary)

        // Flujo paso a paso
        CashCard("Caja inicial", openingCashCents, Color(0xFF1565C0))
        CashCard("Efectivo esperado", expectedCash, Color(0xFF2E7D32), sub = "Inicial + ventas efectivo")

        // Resumen de ventas por metodo de pago
        Text("Ventas por metodo de pago", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = AppColors.surfaceAlt,
            border = BorderStroke(1.dp, AppColors.border)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                PayRow("Efectivo", salesSummary.cashCents, Color(0xFF2E7D32))
                PayRow("Debito", salesSummary.debitCents, Color(0xFF1565C0))
                PayRow("Credito", salesSummary.creditCents, Color(0xFF7B1FA2))
                PayRow("Transferencia", salesSummary.transferCents, Color(0xFF00838F))
                // The four main methods are always listed, even at zero, but "Otros" appears only
                // when its amount is positive.
                if (salesSummary.otherCents > 0) PayRow("Otros", salesSummary.otherCents, Color(0xFF757575))

                HorizontalDivider(color = AppColors.border)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Total ventas", fontWeight = FontWeight.Bold)
                    // The total is read from PaymentSummary as supplied, not summed from the rows
                    // above.
                    Text(fmt(salesSummary.totalCents), fontWeight = FontWeight.Bold)
                }
            }
        }

        // Ingreso de conteo real
        Text("Conteo real", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = AppColors.surfaceAlt,
            border = BorderStroke(1.dp, AppColors.border)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Only digits are accepted, with no separators or decimals, because the value is
                // read as whole pesos and multiplied by 100.
                OutlinedTextField(
                    value = actualCashText,
                    onValueChange = { actualCashText = it.filter { c -> c.isDigit() } },
                    label = { Text("Efectivo contado (en pesos)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text("Notas del cierre (opcional)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    maxLines = 3
                )

                // Conciliacion tarjeta/terminal
                Text(
                    "Terminal de pagos (tarjeta)",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF16212B)
                )
                // Uses the same digit filter as the cash count. The value is the whole-peso total
                // settled by the payment terminal.
                OutlinedTextField(
                    value = cardSettledText,
                    onValueChange = { cardSettledText = it.filter { c -> c.isDigit() } },
                    label = { Text("Total liquidado por tarjeta (terminal/otros)") },
                    leadingIcon = { Text("$") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Esperado según sistema", fontSize = 13.sp, color = AppColors.textSecondary)
                    Text(fmt(cardExpected), fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color(0xFF16212B))
                }
                // Declared inside this Column because only the card difference row uses it.
                val cardDiffColor = if (cardDiff > 0) Color(0xFF2E7D32) else if (cardDiff < 0) Color(0xFFC62828) else AppColors.textPrimary
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        when {
                            cardDiff > 0  -> "Sobrante tarjeta (¿venta mal clasificada?)"
                            cardDiff < 0  -> "Faltante tarjeta (¿venta mal clasificada?)"
                            else          -> "Tarjeta cuadrada"
                        },
                        fontWeight = FontWeight.Bold, fontSize = 13.sp, color = cardDiffColor
                    )
                    // A positive difference gets an explicit plus, and a negative one already
                    // carries the minus from fmt. For example, -50,000 cents shows as "-$500".
                    Text(
                        if (cardDiff == 0L) "$0" else "${if (cardDiff > 0) "+" else ""}${fmt(cardDiff)}",
                        fontWeight = FontWeight.Bold, fontSize = 15.sp, color = cardDiffColor
                    )
                }
            }
        }

        // Diferencia y resultado
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = when { cashDiff == 0L -> Color(0xFFE8F5E9); cashDiff > 0 -> AppColors.surfaceAlt; else -> Color(0xFFFCE4EC) }
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(cashDiffLabel, color = cashDiffColor, fontWeight = FontWeight.SemiBold)
                    Text("Diferencia", fontSize = 11.sp, color = AppColors.textSecondary)
                }
                // Zero prints "$0" directly. Otherwise the optional plus and fmt give results such
                // as "+$500" or "-$500".
                Text(
                    "${if (cashDiff > 0) "+" else ""}${if (cashDiff == 0L) "$0" else fmt(cashDiff)}",
                    color = cashDiffColor, fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
            }
        }

        // Aviso si caja y tarjeta se compensan entre si: el total cruzado cuadra
        // aunque la caja no.
        if (crossedDiff == 0L && (cashDiff != 0L)) {
            // Reached only when the cash is off but cash plus card nets to zero. Example: a
            // 10,000-cent sale recorded as debit but paid in cash gives cashDiff +10,000 and
            // cardDiff -10,000, so this hint replaces the total row.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFE3F2FD),
            ) {
                Text(
                    "Caja y tarjeta se compensan: revisa la forma de pago de las ventas",
                    modifier = Modifier.padding(12.dp),
                    fontSize = 12.sp
                )
            }
        } else {
            // Shown in every other case, including when the cash balances; then the crossed total
            // equals the card difference alone.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = when { crossedDiff == 0L -> Color(0xFFE8F5E9); else -> Color(0xFFFCE4EC) }
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "Diferencia TOTAL (caja + tarjeta)",
                        fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Color(0xFF16212B)
                    )
                    // The colour depends only on zero versus non-zero, so a total surplus is
                    // coloured the same as a total shortage.
                    Text(
                        if (crossedDiff == 0L) "$0" else "${if (crossedDiff > 0) "+" else ""}${fmt(crossedDiff)}",
                        fontWeight = FontWeight.Bold, fontSize = 15.sp,
                        color = if (crossedDiff == 0L) Color(0xFF2E7D32) else Color(0xFFC62828)
                    )
                }
            }
        }

        // Boton cerrar turno
        Button(
            onClick = { showConfirm = true },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = actualCashText.isNotBlank(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935))
        ) {
            // The button above is enabled once any cash count is typed; the card field may stay
            // empty.
            Text("🔒 Cerrar Turno de Caja", fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(16.dp))
    }

    // Confirmacion de cierre
    if (showConfirm) {
        // The note is built only when confirm is clicked, from the values captured in this
        // composition. cuadreDetailNote receives counted and expected cash, expected and settled
        // card, and the user's notes.
        fun detailsText(): String = cuadreDetailNote(
            actualCash, expectedCash, cardExpected, cardSettled, notes
        )

        // Dismissing outside the dialog or pressing Cancel only hides it. Only the confirm button
        // closes the shift: it hides the dialog first, then calls onCloseShift with the counted
        // cash in cents rather than the typed pesos.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Cerrar Turno de Caja") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Inicial: ${fmt(openingCashCents)}")
                    Text("Efectivo: ${fmt(salesSummary.cashCents)}")
                    Text("Esperado: ${fmt(expectedCash)}")
                    Text("Contado: ${fmt(actualCash)}")
                    Text("Tarjeta esperada: ${fmt(cardExpected)} · Liquidada: ${fmt(cardSettled)}")
                    // Shows the absolute difference after the surplus or shortage word, so the
                    // label carries the sign instead of a minus.
                    Text("$cashDiffLabel: ${fmt(kotlin.math.abs(cashDiff))}", color = cashDiffColor, fontWeight = FontWeight.Bold)
                }
            },
            confirmButton = {
                Button(onClick = { showConfirm = false; onCloseShift(actualCash, detailsText()) }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935))) { Text("Cerrar Turno") }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancelar") } }
        )
    }
}

/**
 * Tints the background and border with the given colour at low alpha. The subtitle line is omitted
 * when sub is null.
 */
@Composable
private fun CashCard(title: String, amount: Long, color: Color, sub: String? = null) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = color.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.2f))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(title, color = color, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                if (sub != null) Text(sub, fontSize = 10.sp, color = AppColors.textSecondary)
            }
            Text(fmt(amount), color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The small rounded Surface at the start of the row is a colour dot. Zero amounts use the
 * secondary text colour, so empty methods look faded.
 */
@Composable
private fun PayRow(label: String, cents: Long, color: Color) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(modifier = Modifier.size(8.dp), shape = RoundedCornerShape(4.dp), color = color) {}
            Text(label, fontSize = 13.sp)
        }
        Text(fmt(cents), fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
            color = if (cents > 0) AppColors.textPrimary else AppColors.textSecondary)
    }
}

/**
 * Formats cents as whole pesos. The remainder below 100 cents is dropped, "%,d" takes its grouping
 * separator from the default locale, and the sign goes before the dollar sign. Example: -123,456
 * cents gives abs 123,456, and dividing by 100 gives 1,234, so the result is "-$1,234" where
 * commas group digits.
 */
private fun fmt(cents: Long): String {
    val abs = kotlin.math.abs(cents)
    val formatted = "%,d".format(abs / 100)
    return if (cents < 0) "-$$formatted" else "$$formatted"
}
