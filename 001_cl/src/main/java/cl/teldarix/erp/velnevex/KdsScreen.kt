/*
 * Turns server order summaries into kitchen-display entries and shows them by station, with local
 * priority flags, a running timer and timed automatic status changes. kdsOrderFrom maps each
 * order. KdsScreen polls the server every 15 seconds and merges the result with the previous list
 * so that local fields survive. A one-second clock loop asks autoNextKdsStatus whether any order
 * is due to advance. Zones loaded from the server decide which stations exist and where tagged
 * orders go; opening the zones screen stops polling, and closing it reloads zones and resumes.
 * AutoStepRow edits the timing rules shown in the settings dialog.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.delay
import java.time.Instant

/**
 * Un pedido en la cola del KDS: estado por el del servidor, canal por el origen, mesa por el
 * "Mesa X" de sendOrderToKitchen y estación por la zona de la etiqueta "[Zona]" de las notas.
 * Un pedido cancelado no entra (null).
 */
internal fun kdsOrderFrom(order: OrderSummary, zones: List<KdsZoneConfig>, now: Long): KdsLocalOrder? {
    // Status strings compare case-insensitively; a cancelled order returns null so callers drop
    // it, and any unknown status, including an empty one, counts as pending.
    val status = when (order.status.uppercase()) {
        "CANCELLED" -> return null
        "IN_PROGRESS" -> KdsOrderStatus.PREPARANDO
        "READY" -> KdsOrderStatus.LISTO
        "FULFILLED" -> KdsOrderStatus.ENTREGADO
        else -> KdsOrderStatus.PENDIENTE
    }
    // Source values other than the three listed, e.g. "web" or "", show as "Local".
    val channel = when (order.source.lowercase()) {
        "rappi" -> "Rappi"
        "uber_eats" -> "Uber Eats"
        "pedidosya" -> "PedidosYa"
        else -> "Local"
    }
    // Takes the text inside the first bracket pair of the notes, e.g. "Sin sal [Barra] urgente"
    // gives "Barra"; "[]" does not match because at least one character is required, so such notes
    // have no tag.
    val tag = Regex("\\[([^]]+)]").find(order.notes)?.groupValues?.get(1)?.trim()
    // A tag matching a zone name in any case maps to that zone's stationFilter, otherwise the
    // upper-cased tag is tried as a station itself; the result is kept only if some active zone
    // has exactly that stationFilter. Example: tag "barra" with an active zone "Barra" → "BAR"
    // gives "BAR"; if that zone is inactive and no other active zone uses "BAR", the order falls
    // back to "COCINA", as does any order without a tag.
    val station = tag?.let { t -> zones.firstOrNull { it.name.equals(t, ignoreCase = true) }?.stationFilter ?: t.uppercase() }
        ?.takeIf { s -> zones.any { it.isActive && it.stationFilter == s } } ?: "COCINA"
    // createdAt must be an ISO-8601 instant string; a missing or unparsable value uses the current
    // clock instead.
    val since = order.createdAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: now
    // startedAt stays 0 for pending orders to mark them as not started, and the merge in KdsScreen
    // only keeps a previous startedAt above 0. A customer name like " Mesa 12 " yields table "12";
    // any name not starting with "Mesa " after trimming yields an empty string, which the card
    // treats as no table.
    return KdsLocalOrder(
        order = order,
        status = status,
        stationKey = station,
        channel = channel,
        tableNumber = order.customerName.trim().removePrefix("Mesa ").takeIf { order.customerName.trim().startsWith("Mesa ") }.orEmpty(),
        startedAt = if (status == KdsOrderStatus.PENDIENTE) 0L else since,
        updatedAt = since,
    )
}

/** El paso que la automatización de tiempos da a [order] en [now], o null si aún no toca. */
internal fun autoNextKdsStatus(order: KdsLocalOrder, timing: KdsAutoTiming, now: Long): KdsOrderStatus? {
    // Each status maps to its enable flag, delay in minutes and following status; ENTREGADO is
    // final, so nothing follows it.
    val (enabled, minutes, next) = when (order.status) {
        KdsOrderStatus.PENDIENTE -> Triple(timing.autoPendingToPreparing, timing.pendingMinutes, KdsOrderStatus.PREPARANDO)
        KdsOrderStatus.PREPARANDO -> Triple(timing.autoPreparingToReady, timing.preparingMinutes, KdsOrderStatus.LISTO)
        KdsOrderStatus.LISTO -> Triple(timing.autoReadyToFulfilled, timing.readyMinutes, KdsOrderStatus.ENTREGADO)
        KdsOrderStatus.ENTREGADO -> return null
    }
    // The delay counts from updatedAt, the last status change. Example: PREPARANDO with
    // preparingMinutes 10 and updatedAt 1_000_000 gives LISTO from now 1_600_000 on and null at
    // 1_599_999; multiplying by a Long keeps large minute values from overflowing Int.
    return next.takeIf { enabled && now - order.updatedAt >= minutes * 60_000L }
}

/** KDS: pedidos por zona (estación), con prioridad, avance de estado, tiempo y automatización. */
@Composable
fun KdsScreen(apiBaseUrl: String, bootstrap: ErpBootstrap, businessId: String?) {
    // Coroutine scope handed to the advance button's click handler.
    val scope = rememberCoroutineScope()
    val kdsOrders = remember { mutableStateOf<List<KdsLocalOrder>>(emptyList()) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    // Wall-clock milliseconds, refreshed once a second by the clock loop; the automation and the
    // elapsed timers read it.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // Id of the one card that shows all its items and its notes; the other cards show up to three
    // items.
    val expandedOrderId = remember { mutableStateOf<String?>(null) }
    val zones = remember { mutableStateOf<List<KdsZoneConfig>>(emptyList()) }
    // Station key whose orders are listed; "COCINA" is always among the chips.
    val selectedStation = remember { mutableStateOf("COCINA") }
    val showAutoSettings = remember { mutableStateOf(false) }
    // While true, the zones screen replaces this one and order polling stops.
    val showZones = remember { mutableStateOf(false) }

    // Reloj del KDS; en cada tic la automatización de tiempos avanza los pedidos que ya cumplieron su plazo.
    LaunchedEffect(Unit) {
        // The loop never ends on its own; it stops only when the effect leaves composition, and it
        // keeps running while the zones screen is shown because this effect is declared before the
        // early return.
        while (true) {
            nowMs.value = System.currentTimeMillis()
            // Iterates the list as it stood at the start of the tick; each due order goes to
            // updateKdsOrderStatus with the tick's timestamp.
            kdsOrders.value.forEach { o ->
                autoNextKdsStatus(o, KdsAutoSettings.timing, nowMs.value)?.let { next ->
                    updateKdsOrderStatus(o, next, apiBaseUrl, bootstrap, statusMessage, kdsOrders, now = nowMs.value)
                }
            }
            // With a one-second tick, an automatic step can fire up to about a second after its
            // deadline.
            delay(1_000)
        }
    }
    // Keyed on showZones, so opening the zones screen restarts this effect without polling, and
    // closing it reloads zones, picking up edits, before polling resumes.
    LaunchedEffect(businessId, showZones.value) {
        var zonesError: String? = null
        // A zone load failure leaves zones empty, so every order falls back to "COCINA", and the
        // message is kept to show after the next successful order fetch.
        zones.value = runCatching { ErpApi.getKdsZones(apiBaseUrl, bootstrap.login.accessToken, businessId.orEmpty()) }
            .onFailure { zonesError = it.message ?: "No se pudieron cargar las zonas." }.getOrDefault(emptyList())
        while (!showZones.value) {
            runCatching { ErpApi.fetchOrders(apiBaseUrl, bootstrap.login.accessToken, businessId) }
                .onSuccess { r ->
                    val old = kdsOrders.value.associateBy { it.order.id }
                    // Server orders come first, so distinctBy keeps the server copy when a locally
                    // pending order has the same id; cancelled orders are dropped because
                    // kdsOrderFrom returns null.
                    kdsOrders.value = ((r?.orders ?: emptyList()) + LocalPendingOrders.all()).distinctBy { it.id }.mapNotNull { o ->
                        val fresh = kdsOrderFrom(o, zones.value, nowMs.value) ?: return@mapNotNull null
                        // For orders already on screen, priority is kept because it exists only
                        // here, and startedAt is kept once set. updatedAt is kept while the status
                        // is unchanged and reset to now when the server reports a new status, so
                        // the timer and the automation measure time in the current status.
                        val prev = old[o.id]
                        if (prev == null) fresh
                        else fresh.copy(
                            priority = prev.priority,
                            startedAt = prev.startedAt.takeIf { it > 0 } ?: fresh.startedAt,
                            updatedAt = if (prev.status == fresh.status) prev.updatedAt else nowMs.value,
                        )
                    }
                    // A successful fetch replaces any earlier fetch error with the zone error, or
                    // clears it.
                    statusMessage.value = zonesError
                }
                .onFailure { statusMessage.value = it.message ?: "No se pudieron cargar los pedidos." }
            // Server changes appear up to 15 seconds late; a failed fetch is retried on the same
            // schedule.
            delay(15_000)
        }
    }

    // Returning here skips the KDS layout and the settings dialog, while the effects declared
    // above stay active.
    if (showZones.value) {
        KdsZonesScreen(apiBaseUrl, bootstrap.login.accessToken, businessId.orEmpty(), onBack = { showZones.value = false })
        return
    }

    // "COCINA" leads the list even without a zone, and several active zones sharing a
    // stationFilter produce one chip.
    val stations = (listOf("COCINA") + zones.value.filter { it.isActive }.map { it.stationFilter }).distinct()
    // Delivered orders stay in the list but are hidden. Priority orders come first, then by
    // createdAt in string order, where a missing createdAt becomes "" and sorts ahead of all
    // others.
    val visibleOrders = kdsOrders.value
        .filter { it.stationKey == selectedStation.value && it.status != KdsOrderStatus.ENTREGADO }
        .sortedWith(compareByDescending<KdsLocalOrder> { it.priority }.thenBy { it.order.createdAt.orEmpty() })

    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("KDS", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = { showAutoSettings.value = true }) { Text("Tiempos automáticos") }
            OutlinedButton(onClick = { showZones.value = true }) { Text("Zonas") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            stations.forEach { st ->
                val label = zones.value.filter { it.isActive && it.stationFilter == st }.joinToString(" / ") { it.name }.ifBlank { st }
                FilterChip(selected = selectedStation.value == st, onClick = { selectedStation.value = st }, label = { Text(label) })
            }
        }
        statusMessage.value?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }
        if (visibleOrders.isEmpty()) Text("Sin pedidos en esta zona.", color = AppColors.textSecondary)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(visibleOrders, contentType = KdsItemKey) { kdsOrder ->
                val st = kdsOrder.status
                Surface(shape = RoundedCornerShape(12.dp), color = st.bgColor, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.clickable(onClick = KdsOrderExpandToggle(expandedOrderId, kdsOrder)).padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The star flips only the local priority flag used for sorting.
                            IconButton(onClick = KdsPriorityToggle(kdsOrders, kdsOrder)) {
                                Icon(if (kdsOrder.priority) Icons.Filled.Star else Icons.Filled.StarBorder, "Prioridad", tint = Color(0xFFE2A93B))
                            }
                            // Orders without a number show the last six characters of their id; a
                            // blank customer name with no table shows "Cliente".
                            Text(
                                "#${kdsOrder.order.orderNumber.ifBlank { kdsOrder.order.id.takeLast(6) }} · " +
                                    (if (kdsOrder.tableNumber.isNotBlank()) "Mesa ${kdsOrder.tableNumber}" else kdsOrder.order.customerName.ifBlank { "Cliente" }),
                                fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary, modifier = Modifier.weight(1f),
                            )
                            Text(kdsOrder.channel, fontSize = 11.sp, color = AppColors.textSecondary)
                            Text(st.label, color = st.color, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            // Keying on the clock value recreates this text every tick, so the
                            // elapsed time refreshes even though updatedAt does not change.
                            key(nowMs.value) {
                                Text(formatElapsed(kdsOrder.updatedAt), fontSize = 12.sp, color = AppColors.textSecondary, modifier = Modifier.width(56.dp))
                            }
                            Button(
                                onClick = AdvanceKdsOrderStatus(scope, kdsOrder, apiBaseUrl, bootstrap, statusMessage, kdsOrders, nowMs),
                                colors = ButtonDefaults.buttonColors(containerColor = st.color),
                            ) {
                                // Delivered orders are filtered out above, so in practice the else
                                // branch labels only ready orders.
                                Text(
                                    when (st) {
                                        KdsOrderStatus.PENDIENTE -> "Preparar"
                                        KdsOrderStatus.PREPARANDO -> "Listo"
                                        else -> "Entregar"
                                    },
                                    color = Color.White,
                                )
                            }
                        }
                        // Collapsed cards list the first three items; the expanded card lists all
                        // of them and, if present, the notes.
                        val items = if (expandedOrderId.value == kdsOrder.order.id) kdsOrder.order.items else kdsOrder.order.items.take(3)
                        items.forEach { Text("x${formatQty(it.quantity)} ${it.productName}" + if (it.optionSummary.isNotBlank()) " (${it.optionSummary})" else "", fontSize = 13.sp) }
                        if (expandedOrderId.value == kdsOrder.order.id && kdsOrder.order.notes.isNotBlank()) {
                            Text(kdsOrder.order.notes, fontSize = 12.sp, color = AppColors.textSecondary)
                        }
                    }
                }
            }
        }
    }

    if (showAutoSettings.value) {
        // Each row writes one field through KdsAutoSettings.update and copies the other fields of
        // the current timing; t is read when the dialog composes.
        val t = KdsAutoSettings.timing
        AlertDialog(
            onDismissRequest = { showAutoSettings.value = false },
            title = { Text("Tiempos automáticos") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    AutoStepRow("Pendiente → Preparando", t.autoPendingToPreparing, t.pendingMinutes,
                        { v -> KdsAutoSettings.update { it.copy(autoPendingToPreparing = v) } }, { m -> KdsAutoSettings.update { it.copy(pendingMinutes = m) } })
                    AutoStepRow("Preparando → Listo", t.autoPreparingToReady, t.preparingMinutes,
                        { v -> KdsAutoSettings.update { it.copy(autoPreparingToReady = v) } }, { m -> KdsAutoSettings.update { it.copy(preparingMinutes = m) } })
                    AutoStepRow("Listo → Entregado", t.autoReadyToFulfilled, t.readyMinutes,
                        { v -> KdsAutoSettings.update { it.copy(autoReadyToFulfilled = v) } }, { m -> KdsAutoSettings.update { it.copy(readyMinutes = m) } })
                }
            },
            confirmButton = { TextButton(onClick = { showAutoSettings.value = false }) { Text("Cerrar") } },
        )
    }
}

/**
 * One row of the timing dialog: the checkbox toggles the step and the text field edits its
 * minutes.
 */
@Composable
private fun AutoStepRow(label: String, enabled: Boolean, minutes: Int, onEnabled: (Boolean) -> Unit, onMinutes: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Checkbox(enabled, onEnabled)
        Text(label, modifier = Modifier.weight(1f), fontSize = 13.sp)
        // Only positive whole numbers reach onMinutes; any other edit, including clearing the
        // field, is dropped, so the field keeps showing the last accepted minutes.
        OutlinedTextField(
            minutes.toString(), { v -> v.toIntOrNull()?.takeIf { it > 0 }?.let(onMinutes) },
            singleLine = true, suffix = { Text("min") }, modifier = Modifier.width(110.dp),
        )
    }
}
