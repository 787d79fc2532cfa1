/*
 * Builds the table quick-action popup and the order detail dialog for a restaurant floor canvas,
 * plus small helpers for peso amounts, elapsed time and status colours. The popup reads a
 * CanvasTable and its optional TableOrder, and shows actions based on the order's state: whether
 * it is empty, has prepared items, or was sent to the kitchen. It only reports taps through
 * callbacks, so the caller owns every state change, including closing the popup. The detail dialog
 * lists order lines and reports quantity changes as an index and a delta.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import cl.teldarix.erp.core.ui.theme.AppColors

// Acciones rápidas: popup que aparece al tocar una mesa

fun formatCLP(cents: Long): String {
    // Integer division drops the cents, so 123456 cents becomes 1234 pesos. The "%,d" grouping
    // uses the default locale's separator, which gives "$1,234" in an English locale. A negative
    // amount such as -150 becomes "$-1".
    val pesos = cents / 100
    return "$" + String.format("%,d", pesos)
}

fun formatElapsed(startTimeMs: Long): String {
    // A start time in the future makes elapsed negative, so h is never positive and the result is
    // a negative minute count such as "-2m".
    val elapsed = System.currentTimeMillis() - startTimeMs
    // Worked example: 5,400,000 ms gives m = 90, so h = 1 and mn = 30, which yields "1h 30m".
    // Anything under one minute shows as "0m".
    val m = elapsed / 60000
    val h = m / 60
    val mn = m % 60
    return if (h > 0) "${h}h ${mn}m" else "${mn}m"
}

/**
 * Used as an expression, this when must cover every TableStatus entry, so adding a status will not
 * compile until it gets a colour here.
 */
fun statusColorFor(s: TableStatus): Color = when (s) {
    TableStatus.AVAILABLE -> Color(0xFF378ADD)
    TableStatus.RESERVED -> Color(0xFFD85A30)
    TableStatus.OCCUPIED -> Color(0xFFC62828)
    TableStatus.BILLED -> Color(0xFF36B85A)
    TableStatus.SOON -> Color(0xFFE2A93B)
}

@Composable
fun TableQuickActionPopup(
    table: CanvasTable,
    order: TableOrder?,
    onChangeStatus: (TableStatus) -> Unit,
    onAddProduct: () -> Unit,
    onSendToKitchen: () -> Unit,
    onCharge: () -> Unit,
    onViewOrder: () -> Unit,
    onDismiss: () -> Unit,
    grouped: Boolean = false,
    onGroup: () -> Unit = {},
    onUngroup: (() -> Unit)? = null
) {
    // Local to this popup, so the status sub-menu starts closed each time the popup enters
    // composition again.
    var showStatusMenu by remember { mutableStateOf(false) }

    // IntOffset is in pixels, so the popup sits 70 px right of and 20 px below the table's canvas
    // coordinates, truncated to Int. Being focusable lets the back key or an outside tap reach
    // onDismissRequest.
    Popup(
        alignment = Alignment.TopStart,
        offset = IntOffset(
            table.x.toInt() + 70,
            table.y.toInt() + 20
        ),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        // Width is held between 220 and 280 dp so long table names wrap instead of stretching the
        // card.
        Surface(
            modifier = Modifier.widthIn(min = 220.dp, max = 280.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, AppColors.border)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            table.name,
                            color = Color(0xFF16212B),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The status label takes the same colour as the status dot in the sub-menu
                        // below.
                        Text(
                            table.status.label,
                            color = statusColorFor(table.status),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    IconButton(onClick = onDismiss, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.Default.Close, null, Modifier.size(14.dp), tint = Color(0xFF8A8A8A))
                    }
                }

                // Order mini-info
                if (order != null && !order.isEmpty) {
                    // Shown only for a non-null, non-empty order, so an empty open order shows no
                    // summary.
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = AppColors.surfaceAlt
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    "${order.itemCount} items",
                                    color = AppColors.textSecondary,
                                    fontSize = 11.sp
                                )
                                // Reads the clock only when this recomposes, so the elapsed time
                                // does not tick on its own while the popup stays open.
                                Text(
                                    formatElapsed(order.openedAt),
                                    color = Color(0xFFE2A93B),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            Text(
                                "Total: ${formatCLP(order.subtotalCents)}",
                                color = Color(0xFF16212B),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // A covers count of zero or less is hidden rather than shown as "0
                            // comensales".
                            if (order.covers > 0) {
                                Text(
                                    "${order.covers} comensales",
                                    color = AppColors.textSecondary,
                                    fontSize = 10.sp
                                )
                            }
                        }
                    }
                }

                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = AppColors.border
                )

                // Actions
                ActItem(Icons.Default.SyncAlt, "Cambiar estado", AppColors.accent) {
                    // Toggles the sub-menu. Picking a status below leaves this flag set, so the
                    // sub-menu stays open unless the caller dismisses the popup.
                    showStatusMenu = !showStatusMenu
                }

                // Status sub-menu
                if (showStatusMenu) {
                    Column(
                        modifier = Modifier.padding(start = 28.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Every status is listed, including the current one, which is tinted.
                        // Picking the current status still calls onChangeStatus with it.
                        TableStatus.entries.forEach { st ->
                            Surface(
                                modifier = Modifier.fillMaxWidth().clickable { onChangeStatus(st) },
                                shape = RoundedCornerShape(8.dp),
                                color = if (table.status == st) Color(0xFFFFF5EB) else Color.Transparent
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .size(8.dp)
                                            .background(statusColorFor(st), CircleShape)
                                    )
                                    Text(
                                        st.label,
                                        color = if (table.status == st) statusColorFor(st) else AppColors.textSecondary,
                                        fontSize = 12.sp,
                                        fontWeight = if (table.status == st) FontWeight.Bold else FontWeight.Normal
                                    )
                                }
                            }
                        }
                    }
                }

                ActItem(Icons.Default.AddCircle, "Agregar producto", Color(0xFF36B85A), onClick = onAddProduct)

                // "Send to kitchen" needs a non-empty order with prepared items that has not been
                // sent yet. After sentToKitchen becomes true, the banner below replaces it, so the
                // two never show together.
                if (order != null && !order.isEmpty && order.hasPreparedItems && !order.sentToKitchen) {
                    ActItem(Icons.Default.Send, "Enviar a cocina", Color(0xFFE65100), onClick = onSendToKitchen)
                }

                if (order != null && !order.isEmpty && order.sentToKitchen) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFFE8F5E9)
                    ) {
                        Text(
                            "✓ Enviado a cocina",
                            modifier = Modifier.padding(8.dp),
                            color = Color(0xFFFF8F00),
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                if (order != null && !order.isEmpty) {
                    // Viewing the detail needs a non-empty order, matching the summary condition
                    // above.
                    ActItem(Icons.Default.Receipt, "Ver detalle", Color(0xFF378ADD), onClick = onViewOrder)
                }

                HorizontalDivider(color = AppColors.border)

                // This condition and the next one are complements, so exactly one grouping action
                // appears. A grouped table with no onUngroup callback still offers "Agrupar
                // mesas".
                if (!grouped || onUngroup == null) {
                    ActItem(Icons.Default.Link, "Agrupar mesas", Color(0xFF7C3AED)) { onGroup() }
                }
                if (grouped && onUngroup != null) {
                    ActItem(Icons.Default.LinkOff, "Desagrupar", Color(0xFF7C3AED), onClick = onUngroup)
                }

                HorizontalDivider(color = AppColors.border)

                // Charging always shows, even with no order. FontWeight.Bold and onCharge are
                // passed by position into the fw and onClick parameters.
                ActItem(Icons.Default.Payment, "Cobrar", Color(0xFF285945), FontWeight.Bold, onCharge)
            }
        }
    }
}

@Composable
private fun ActItem(icon: ImageVector, label: String, ic: Color, fw: FontWeight = FontWeight.Medium, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = Color.Transparent
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // No content description is given, so accessibility services read only the label text.
            Icon(icon, null, Modifier.size(18.dp), tint = ic)
            // The weight pushes the label across the rest of the row, so the icon stays at a fixed
            // size on the left.
            Text(label, modifier = Modifier.weight(1f), color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = fw)
        }
    }
}

/** Detalle del pedido de la mesa: líneas con cantidad, total y marca "En cocina". */
@Composable
internal fun TableOrderDetailDialog(tableName: String, order: TableOrder?, onQuantity: (Int, Int) -> Unit, onDismiss: () -> Unit) {
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Pedido · $tableName", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // The safe call plus the == true check hides the badge when order is null or not
                // yet sent.
                if (order?.sentToKitchen == true) Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFE8F5E9)) { ComposableSingletonsTableActions.inKitchenBadge() }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null order gives an empty list, so the dialog shows only the divider and a
                // zero total. i is the item's position in order.items, and the caller uses it to
                // find the line.
                order?.items.orEmpty().forEachIndexed { i, item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(item.name, Modifier.weight(1f), fontSize = 13.sp)
                        // Reports a delta of -1 without clamping. Whether a quantity may drop to
                        // zero or below is up to onQuantity.
                        androidx.compose.material3.TextButton({ onQuantity(i, -1) }) { Text("−") }
                        Text("${item.quantity}", fontSize = 13.sp)
                        androidx.compose.material3.TextButton({ onQuantity(i, 1) }) { Text("+") }
                        // Shows the item's own lineTotalCents, formatted with the same truncation
                        // to whole pesos as the total.
                        Text(formatCLP(item.lineTotalCents), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                HorizontalDivider(color = AppColors.border)
                // The total comes from subtotalCents, not a sum of the rows shown, and a null
                // order shows "$0".
                Text("Total: ${formatCLP(order?.subtotalCents ?: 0L)}", fontWeight = FontWeight.Bold)
            }
        },
        confirmButton = { IconButton(onClick = onDismiss) { ComposableSingletonsTableActions.closeIcon() } },
    )
}
