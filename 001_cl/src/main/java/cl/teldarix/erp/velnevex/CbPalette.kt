package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Paleta y piezas de las tarjetas de combos y promociones.
val CbInk = Color(0xFF1F2A24)
val CbMuted = Color(0xFF6B7280)
val CbGreen = Color(0xFF285945)
val CbGreenText = Color(0xFF2E7D32)
val CbGreenSoft = Color(0xFFE8F5E9)
val CbCardBg = Color(0xFFF7F7F4)
val CbMint = Color(0xFFD7F5E6)
val CbOrange = Color(0xFFE8772E)
val CbDanger = Color(0xFFC62828)

@Composable
fun CbPill(label: String, icon: ImageVector, bg: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = Color.White),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp))
    }
}

@Composable
fun CbGhost(label: String, onClick: () -> Unit, contentColor: Color) {
    TextButton(onClick = onClick, colors = ButtonDefaults.textButtonColors(contentColor = contentColor)) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun CbBadge(text: String, bg: Color, fg: Color) {
    Row(
        Modifier.background(bg, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = fg, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/** Color, icono y nombre de cada tipo de combo ("COMBO" o "MENU"). */
fun comboKindColor(kind: String): Color = if (kind == "MENU") Color(0xFF6B1D7A) else CbOrange

fun comboKindCircle(kind: String): Color = comboKindColor(kind).copy(alpha = 0.15f)

fun comboKindIcon(kind: String): ImageVector = if (kind == "MENU") Icons.Default.RestaurantMenu else Icons.Default.Fastfood

fun comboKindLabel(kind: String): String = if (kind == "MENU") "Menú" else "Combo"

/** Ahorro del combo frente a la suma de sus ítems, en porcentaje entero (0 si no hay ahorro). */
fun comboSavingPercent(normalCents: Long, priceCents: Long): Int =
    if (normalCents <= 0 || priceCents >= normalCents) 0 else ((normalCents - priceCents) * 100 / normalCents).toInt()

/** Etiqueta corta de una promoción: "-15%", "-$1.000", "3x2", "3 x $2.500". */
fun promoShortLabel(p: Promotion): String = when (p.type) {
    PromotionType.PERCENTAGE -> "-${(if (p.percentOff > 0) p.percentOff else p.value).toInt()}%"
    PromotionType.FIXED -> "-${cl.teldarix.erp.core.ui.format.formatCurrency(if (p.valueCents > 0) p.valueCents else (p.value * 100).toLong())}"
    PromotionType.NX1 -> "${p.getQty}x${p.buyQty}"
    PromotionType.COMBO -> "${p.bundleSize} x ${cl.teldarix.erp.core.ui.format.formatCurrency(p.bundlePriceCents)}"
}

/** Medios de pago que una promoción puede exigir, con su etiqueta. */
val promotionPaymentMethodOptions: List<Pair<String, String>> =
    listOf("EFECTIVO", "TARJETA", "TRANSFERENCIA", "AMIPASS", "EDENRED", "PLUXEE", "QR").map { it to paymentKeyLabel(it) }
