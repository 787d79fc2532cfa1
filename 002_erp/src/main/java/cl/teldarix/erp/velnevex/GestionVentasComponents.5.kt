package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

// Content of the cash payment dialog: the total due, the quick-amount buttons,
// the amount input field and the change or shortfall line.
@Composable
private fun cashPaymentDialogLambda5(
    paid: Double,
    change: Double,
    totalCents: Long,
    paidText: MutableState<String>,
) {
    // paid and change arrive already computed; this composable only writes paidText, and the
    // change box stays hidden until paid is above zero.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Total a cobrar
        Surface(
            color = androidx.compose.ui.graphics.Color(0xFF285945),
            shape = RoundedCornerShape(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Total a cobrar", color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                // totalCents is in cents, unlike paid and change, which are whole units.
                Text(
                    formatCurrency(totalCents),
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Quick bill buttons
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Billetes rapidos", color = AppColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tapping a bill replaces the entered amount rather than adding to it; 5000 sets
                // the text to "5000", which the caller then reads as the paid amount.
                listOf(1000, 2000, 5000, 10000, 20000).forEach { amt ->
                    Surface(
                        modifier = Modifier.weight(1f).clickable { paidText.value = "$amt" },
                        shape = RoundedCornerShape(8.dp),
                        color = AppColors.surfaceAlt,
                        border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.border)
                    ) {
                        Column(
                            Modifier.padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // "%,d" groups digits with the default locale's separator, so 10000
                            // may show as "$10,000" or "$10.000".
                            Text("$${"%,d".format(amt)}", color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // Paid amount input
        OutlinedTextField(
            value = paidText.value,
            onValueChange = { v -> paidText.value = v.filter { it.isDigit() || it == '.' } },
            label = { Text("Monto recibido (\$)") },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold),
            singleLine = true,
            shape = RoundedCornerShape(8.dp)
        )

        // Change display
        if (paid > 0) {
            // In the dark theme both states share one background, so the green or red text colour
            // is the only cue for change versus shortfall.
            Surface(
                color = if (change >= 0)
                    if (UiThemeState.themeId == AppThemeId.DARK) androidx.compose.ui.graphics.Color(0xFF273140)
                    else androidx.compose.ui.graphics.Color(0xFFE8F5E9)
                else
                    if (UiThemeState.themeId == AppThemeId.DARK) androidx.compose.ui.graphics.Color(0xFF273140)
                    else androidx.compose.ui.graphics.Color(0xFFFFEBEE),
                shape = RoundedCornerShape(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Vuelto", color = if (change >= 0) androidx.compose.ui.graphics.Color(0xFF285945) else androidx.compose.ui.graphics.Color(0xFFC62828), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // change is in whole currency units while formatCurrency takes cents, so it is
                    // multiplied by 100; toLong truncates toward zero, so 12.345 becomes 1234
                    // cents. A negative change is negated and shown as "Falta", the amount still
                    // missing.
                    Text(
                        if (change >= 0) formatCurrency((change * 100).toLong()) else "Falta ${formatCurrency((-change * 100).toLong())}",
                        color = if (change >= 0) androidx.compose.ui.graphics.Color(0xFF285945) else androidx.compose.ui.graphics.Color(0xFFC62828),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
