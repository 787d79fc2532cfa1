package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * The currency appears only in this literal title. No amount is formatted here.
 */
@Composable
private fun LiquidationTitle() {
    Text("Liquidación de la terminal (CLP)")
}

@Composable
private fun AccountBalanceIcon() {
    // Modifier order matters: padding wraps size, so the glyph draws at 24dp inside a 44dp box (10
    // + 24 + 10). Calling size first would leave a 4dp glyph inside a 24dp box. A null description
    // keeps the icon out of the accessibility tree. The 0xFF prefix of the ARGB literal makes the
    // tint fully opaque.
    Icon(
        Icons.Default.AccountBalance,
        null,
        modifier = Modifier
            .padding(10.dp)
            .size(24.dp),
        tint = Color(0xFFE65100)
    )
}

@Composable
private fun ObservationsLabel() {
    FieldInfoLabel("Observaciones (opcional)", "Comentario del movimiento o cuadre (ej: motivo de una diferencia).")
}

@Composable
private fun ObservationsPlaceholder() {
    Text("Ej: cliente pagó menos, devolución...")
}

/**
 * The RowScope receiver means this can only be called inside a Row-scoped content lambda, such as
 * a Button's content slot. The body uses no RowScope member.
 */
@Composable
private fun RowScope.UseAmountButtonLabel() {
    Text("USAR ESTE MONTO Y CONTINUAR", fontWeight = FontWeight.Bold)
}

@Composable
private fun RowScope.OutlinedBackButtonContent() {
    Icon(
        Icons.Default.KeyboardArrowLeft,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    // Back-button content uses a 4dp gap between arrow and text, while the labeled action buttons
    // use 6dp. Keep each group matching when editing.
    Spacer(Modifier.width(4.dp))
    Text("Atrás")
}

@Composable
private fun LockIconRed() {
    Icon(
        Icons.Default.Lock,
        null,
        modifier = Modifier
            .padding(10.dp)
            .size(24.dp),
        tint = Color(0xFFC62828)
    )
}

@Composable
private fun RowScope.CountButtonContent() {
    Icon(
        Icons.Default.Scale,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Realizar conteo", fontWeight = FontWeight.Bold)
}

@Composable
private fun RowScope.SkipCountLabel() {
    Text("Saltar conteo", color = AppColors.textSecondary, fontSize = 12.sp)
}

@Composable
private fun RowScope.RedoCountButtonContent() {
    Icon(
        Icons.Default.Edit,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Rehacer conteo")
}

@Composable
private fun ClosingNoteLabel() {
    FieldInfoLabel("Nota de cierre (opcional)", "Detalle del cierre: retiros de efectivo, motivos de diferencia o pendientes para el siguiente turno.")
}

@Composable
private fun RowScope.OutlinedBackButtonContentAlt() {
    Icon(
        Icons.Default.KeyboardArrowLeft,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text("Atrás")
}

@Composable
private fun RefreshIcon() {
    Icon(
        Icons.Default.Refresh,
        null,
        modifier = Modifier
            .padding(10.dp)
            .size(24.dp),
        tint = Color(0xFF1565C0)
    )
}

@Composable
private fun DeliveryNoteLabel() {
    FieldInfoLabel("Nota de entrega (opcional)", "A quien se entrega el efectivo o referencia del deposito.")
}

@Composable
private fun ObservationsNextShiftPlaceholder() {
    Text("Observaciones para el siguiente turno...")
}

@Composable
private fun RowScope.OutlinedBackButtonContentSecond() {
    Icon(
        Icons.Default.KeyboardArrowLeft,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text("Atrás")
}

@Composable
private fun ScaleIconAlt() {
    Icon(
        Icons.Default.Scale,
        null,
        modifier = Modifier.padding(10.dp).size(24.dp),
        tint = Color(0xFF16212B)
    )
}

@Composable
private fun CloseIconLabeled() {
    // This is the only icon here with a content description, so screen readers announce it as
    // "Cerrar". All the other icons pass null and are treated as decorative.
    Icon(
        Icons.Default.Close,
        contentDescription = "Cerrar",
        tint = AppColors.textSecondary
    )
}

@Composable
private fun CloseIconSmall() {
    // At 12dp and with no description, this icon is decorative. Any click target must come from
    // the enclosing element.
    Icon(
        Icons.Default.Close,
        null,
        modifier = Modifier.size(12.dp),
        tint = AppColors.textSecondary
    )
}

@Composable
private fun MermaPlaceholder() {
    Text("Merma, ajuste...", color = AppColors.textSecondary, fontSize = 12.sp)
}

@Composable
private fun RowScope.CancelButtonLabel() {
    Text("Cancelar", color = AppColors.textSecondary)
}

@Composable
private fun RowScope.ApplyCountButtonContent() {
    Icon(
        Icons.Default.Check,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Aplicar conteo", fontWeight = FontWeight.Bold)
}

@Composable
private fun LockIconGreen() {
    Icon(
        Icons.Default.Lock,
        null,
        modifier = Modifier.padding(10.dp).size(24.dp),
        tint = Color(0xFF2E7D4A)
    )
}

@Composable
private fun InitialCashInfoRow() {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF1565C0)
        )
        // This text states the same rule as the InitialCashLabel help text, that opening cash
        // feeds the closing balance. Edit both together so they do not contradict each other.
        Text(
            "La caja inicial es el dinero disponible en efectivo al abrir. Se usará para calcular el cuadre al cierre.",
            color = Color(0xFF1565C0),
            fontSize = 12.sp
        )
    }
}

@Composable
private fun InitialCashLabel() {
    FieldInfoLabel("Caja inicial (CLP)", "Efectivo en caja con que se abre la jornada (fondo de cambio). Se suma al efectivo esperado al cuadrar.")
}

@Composable
private fun InitialCashPlaceholder() {
    // The amount is display text only and is never parsed, so it sets no default value.
    Text("Ej: 50000")
}

@Composable
private fun RowScope.ContinueToCountButtonContent() {
    Icon(
        Icons.Default.Inventory2,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("CONTINUAR AL CONTEO", fontWeight = FontWeight.Bold)
}

@Composable
private fun CheckCircleIconGreen() {
    Icon(
        Icons.Default.CheckCircle,
        null,
        modifier = Modifier.padding(10.dp).size(24.dp),
        tint = Color(0xFF2E7D4A)
    )
}

@Composable
private fun NoDifferenceInfoRow() {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF2E7D4A)
        )
        // The row only shows the message. Whether counted stock matches the system is decided by
        // whoever calls it.
        Text(
            "Inventario sin cambios — stock coincide con el sistema.",
            color = Color(0xFF2E7D4A),
            fontSize = 12.sp
        )
    }
}

@Composable
private fun RowScope.OutlinedBackButtonContentThird() {
    Icon(
        Icons.Default.KeyboardArrowLeft,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text("Atrás")
}
