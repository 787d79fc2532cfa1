/*
 * Renders a budget summary for one CRM project: a header with the project name and a usage
 * percentage, a progress bar tinted by that percentage, and a footer with spent and budget
 * amounts. Because the class implements a composable function type, an instance works as
 * composable content.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * The percentage is taken as given and is never recomputed from spentCents and budgetCents.
 */
internal class CrmBudgetProjectContent(private val pct: Int, private val proj: CrmProject) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text(proj.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "$pct%",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (pct > 90) Color(0xFFC62828) else Color(0xFF285945)
                )
            }
            // The fraction is clamped, so 120 gives 1.2 and then 1.0, a full bar. A negative value
            // gives an empty bar, while the label still prints the raw number.
            LinearProgressIndicator(
                progress = { (pct / 100f).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = when {
                    // The thresholds are strict, so 90 falls in the middle band and 91 in the top
                    // band. The label uses only the 90 cut-off, so at 80 the bar takes the middle
                    // colour and the label keeps its normal one.
                    pct > 90 -> Color(0xFFC62828)
                    pct > 70 -> Color(0xFFE65100)
                    else     -> Color(0xFF2E7D32)
                },
                trackColor = AppColors.border
            )
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                // Both amounts are passed to formatCurrency as cents.
                Text("Gastado: ${formatCurrency(proj.spentCents)}", fontSize = 11.sp, color = AppColors.textSecondary)
                Text("Presupuesto: ${formatCurrency(proj.budgetCents)}", fontSize = 11.sp, color = AppColors.textSecondary)
            }
        }
    }
}
