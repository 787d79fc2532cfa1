package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState
import java.time.LocalDate
import java.time.YearMonth

// Period navigation bar, which moves the shown period back or forward by an offset.
@Composable
fun PeriodNavigationBar(selectedPeriod: String, offset: Int, onOffsetChange: (Int) -> Unit) {
    // Label is recomputed from today's date on each composition. "Semana" is a 7-day window ending
    // today shifted by whole weeks: offset -1 ends 7 days ago and starts 13 days ago. Month names
    // are indexed by monthValue - 1 because monthValue runs 1..12. Any other period string falls
    // through to a year label.
    val label = when (selectedPeriod) {
        "Dia" -> { val d = LocalDate.now().plusDays(offset.toLong()); d.toString() }
        "Semana" -> { val s = LocalDate.now().plusWeeks(offset.toLong()).minusDays(6); val e = LocalDate.now().plusWeeks(offset.toLong()); "$s - $e" }
        "Mes" -> { val m = java.time.YearMonth.now().plusMonths(offset.toLong()); val meses = listOf("Enero","Febrero","Marzo","Abril","Mayo","Junio","Julio","Agosto","Septiembre","Octubre","Noviembre","Diciembre"); "${meses[m.monthValue - 1]} ${m.year}" }
        else -> "${LocalDate.now().year + offset}"
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        // Back has no lower bound.
        IconButton(onClick = { onOffsetChange(offset - 1) }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.KeyboardArrowLeft, contentDescription = "Anterior", modifier = Modifier.size(20.dp), tint = AppColors.textSecondary)
        }
        Surface(shape = RoundedCornerShape(8.dp), color = AppColors.surfaceAlt) {
            Text(text = label, color = AppColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // Forward is allowed only while offset is negative, so navigation never goes past the
        // current period; at 0 the button is disabled.
        IconButton(onClick = { if (offset < 0) onOffsetChange(offset + 1) }, enabled = offset < 0, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.KeyboardArrowRight, contentDescription = "Siguiente", modifier = Modifier.size(20.dp), tint = if (offset < 0) AppColors.textSecondary else AppColors.textSecondary)
        }
        // The "Hoy" chip appears only away from the current period and resets offset to 0.
        if (offset != 0) {
            Spacer(Modifier.width(8.dp))
            Surface(shape = RoundedCornerShape(6.dp), color = if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF1B2129) else Color(0xFFFFF3EB), modifier = Modifier.clickable { onOffsetChange(0) }) {
                Text("Hoy", color = AppColors.accentLink, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
            }
        }
    }
}
