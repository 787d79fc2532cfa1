/*
 * Shows a pulsing banner that announces a newly arrived marketplace order, sliding in from above
 * while `order` is non-null and out again once it becomes null. The caller owns that state: the
 * banner has no timer, and both the close icon and the print-confirm button call the same
 * `onAcknowledge`, so it stays up until the caller clears the order. The order's source, first
 * item names, number and total are turned into display strings before the card is laid out.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MarketplaceOrderToast(
    order: OrderSummary?,
    onAcknowledge: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Visibility depends only on whether an order is present; the slide offset `-it` is the
    // content's full height upward, so the card enters from above the top edge and leaves the same
    // way.
    AnimatedVisibility(
        visible = order != null,
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 520.dp),
        enter = fadeIn() + slideInVertically { -it },
        exit = fadeOut() + slideOutVertically { -it },
    ) {
        // This lambda can still run while `order` is null, for example during the exit animation,
        // and returning early here is what lets the code below treat the order as non-null.
        val currentOrder = order ?: return@AnimatedVisibility
        val transition = rememberInfiniteTransition(label = "marketplace-toast-blink")
        // Alpha swings between 0.68 and 1 over 500 ms each way, so one full pulse lasts one second
        // and repeats for as long as the card is composed.
        val blink by transition.animateFloat(
            initialValue = 0.68f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 500),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "marketplace-toast-alpha",
        )
        // The source is matched case-insensitively, so "UBER_EATS" becomes "Uber Eats", while any
        // other value, including a spelling such as "ubereats", falls back to the generic label.
        val channel = when (currentOrder.source.lowercase()) {
            "rappi" -> "Rappi"
            "uber_eats" -> "Uber Eats"
            "pedidosya" -> "PedidosYa"
            else -> "Marketplace"
        }
        // Only the first two product names are shown, so Pizza, Soda and Fries give "Pizza ·
        // Soda"; with no items, or only blank names, the joined text is blank and the hint shows
        // instead.
        val items = currentOrder.items.take(2)
            .joinToString(" · ") { it.productName }
            .ifBlank { "Revisa los detalles del pedido" }
        // When the order number is blank, the last eight characters of the id stand in, and an id
        // shorter than eight characters is used whole.
        val sequence = currentOrder.orderNumber.ifBlank {
            currentOrder.id.takeLast(8)
        }

        // The blinking alpha is applied through the graphics layer, so the whole card pulses
        // together, including its shadow and buttons.
        Surface(
            modifier = Modifier
                .graphicsLayer { alpha = blink }
                .shadow(18.dp, shape = RoundedCornerShape(18.dp)),
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFFFB74D)),
        ) {
            Column(
                modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.NotificationsActive,
                        contentDescription = null,
                        modifier = Modifier
                            .size(38.dp)
                            .background(Color(0xFFFFF3E0), CircleShape)
                            .padding(8.dp),
                        tint = Color(0xFFE65100),
                    )
                    Spacer(Modifier.width(10.dp))
                    // Weight 1 gives the title column all leftover width, which keeps the close
                    // button pinned to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "¡Llegó un nuevo pedido!",
                            color = Color(0xFF16212B),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "$channel · Pedido $sequence",
                            color = Color(0xFF61707B),
                            fontSize = 12.sp,
                        )
                    }
                    IconButton(onClick = onAcknowledge) {
                        Icon(Icons.Default.Close, contentDescription = "Cerrar notificación")
                    }
                }
                // The 48 dp start padding equals the 38 dp icon plus the 10 dp spacer, so the item
                // line starts under the title text.
                Text(
                    items,
                    modifier = Modifier.padding(start = 48.dp, end = 8.dp),
                    color = Color(0xFF3C4A55),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        formatCurrency(currentOrder.displayTotalCents),
                        color = Color(0xFF16212B),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(12.dp))
                    // This shares the close icon's callback, so confirming the print and
                    // dismissing behave the same here, and either one only hides the card once the
                    // caller sets the order to null.
                    Button(
                        onClick = onAcknowledge,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945)),
                    ) {
                        Text("¿Pedido impreso?")
                    }
                }
            }
        }
    }
}
