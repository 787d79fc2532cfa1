/*
 * Shows a business's orders and runs the actions on each one. OrdersScreen starts from the
 * bootstrap orders plus the locally queued ones in LocalPendingOrders. It reloads them from the
 * server through onRefresh when businessId changes or on request, and filters them by status chip
 * and search text. Expanding an order offers advancing its status through nextOrderStatus,
 * cancelling it, reprinting it, and printing a label built by orderLabelBytes from a chosen
 * sticker profile. CreateOrderDialog builds a cart from prepared and inventory products and hands
 * it to CreateOrderTask together with the same onRefresh callback. Screen state lives in
 * remembered MutableState values that are passed into the action objects so they can update the
 * UI.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import cl.teldarix.erp.velnevex.ComposableSingletonsOrdersScreen as S

/** Pedido de Rappi, Uber Eats o PedidosYa (mismo criterio que MarketplaceAlerts). */
internal fun isMarketplaceOrder(order: OrderSummary) = order.source.lowercase() in setOf("rappi", "uber_eats", "pedidosya")

/** Motivos de cancelación que acepta /marketplace-status; el detalle va en reasonDetail. */
internal val uberCancellationReasons = listOf(
    UberCancellationReason("OUT_OF_ITEMS", "Sin stock de productos"),
    UberCancellationReason("KITCHEN_CLOSED", "Cocina cerrada"),
    UberCancellationReason("RESTAURANT_TOO_BUSY", "Local sin capacidad"),
    UberCancellationReason("CUSTOMER_CALLED_TO_CANCEL", "El cliente pidió cancelar"),
    UberCancellationReason("OTHER", "Otro"),
)

/** Siguiente estado de un pedido; un pedido de marketplace salta PAID (como AdvanceOrderStatus). */
internal fun nextOrderStatus(status: String, marketplace: Boolean): OrderStatus? = when (OrderStatus.fromApi(status)) {
    // A PENDING order becomes IN_PROGRESS when it is a marketplace order and PAID otherwise.
    // FULFILLED, CANCELLED and any other status fall to the else branch and yield null, which
    // hides the advance button in the expanded card.
    OrderStatus.PENDING -> if (marketplace) OrderStatus.IN_PROGRESS else OrderStatus.PAID
    OrderStatus.PAID -> OrderStatus.IN_PROGRESS
    OrderStatus.IN_PROGRESS -> OrderStatus.READY
    OrderStatus.READY -> OrderStatus.FULFILLED
    else -> null
}

/**
 * Matching is case-insensitive, so "CASH" also maps to the cash label. Unknown methods keep their
 * original text with only the first character uppercased, so "voucher" becomes "Voucher". A blank
 * method returns an empty string, and the details list then drops it.
 */
private fun paymentLabel(method: String) = when (method.lowercase()) {
    "cash" -> "Efectivo"
    "card" -> "Tarjeta"
    "transfer" -> "Transferencia"
    else -> method.replaceFirstChar { it.uppercase() }
}

/** Etiqueta TSPL de un pedido con los elementos del perfil (nombre = cliente, precio = total, código = número). */
internal fun orderLabelBytes(order: OrderSummary, profile: StickerProfileData): ByteArray {
    // When there is no order number, the label uses the last 8 characters of the id in uppercase.
    // For example, id "ord-ab12cd34" gives "AB12CD34". The list header instead uses the last 6
    // characters without uppercasing.
    val number = order.orderNumber.ifBlank { order.id.takeLast(8).uppercase() }
    // Hidden elements are dropped before indexing, so the visible elements get consecutive indexes
    // starting at 0.
    val elements = profile.elements.filter { it.visible }.mapIndexed { i, el ->
        val type = StickerElementType.entries.firstOrNull { it.name.equals(el.type, ignoreCase = true) } ?: StickerElementType.TEXT
        // Only the element's position, size and font come from the profile; the printed content
        // comes from the order, except for TEXT elements.
        val text = when (type) {
            StickerElementType.NAME -> order.customerName.ifBlank { "Cliente" }
            StickerElementType.PRICE -> formatCurrency(order.displayTotalCents)
            StickerElementType.BARCODE -> number
            // A TEXT element prints its value, or its label when the value is blank.
            StickerElementType.TEXT -> el.value.ifBlank { el.label }
        }
        StickerElement(i, type, text, el.x.toFloat(), el.y.toFloat(), el.fontSize, el.width.toFloat(), el.height.toFloat())
    }.ifEmpty {
        listOf(
            StickerElement(0, StickerElementType.NAME, order.customerName.ifBlank { "Cliente" }, 2f, 2f, 24),
            StickerElement(1, StickerElementType.TEXT, "Pedido $number", 2f, 8f, 16),
            StickerElement(2, StickerElementType.PRICE, formatCurrency(order.displayTotalCents), 2f, 14f, 24),
        )
    }
    // The profile's widthMm and heightMm set the sticker size passed to the TSPL formatter.
    return TsplPrinter.formatStickerFromElements(elements, profile.widthMm, profile.heightMm)
}

/** Pedidos: resumen, filtros, avance de estado, cancelación, nuevo pedido, comanda y etiquetas. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(apiBaseUrl: String, bootstrap: ErpBootstrap, businessId: String?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val token = bootstrap.login.accessToken
    // Queued local orders are appended from the start, so they appear before the first server
    // refresh finishes.
    val orders = remember { mutableStateOf(bootstrap.orders.orders + LocalPendingOrders.all()) }
    val summary = remember { mutableStateOf(bootstrap.orders.summary) }
    val loading = remember { mutableStateOf(false) }
    // Holds the id of the order whose action is running; that order's advance and cancel buttons
    // are disabled while it matches.
    val actionLoading = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    val expandedOrderId = remember { mutableStateOf<String?>(null) }
    val statusFilter = remember { mutableStateOf<OrderStatus?>(null) }
    val query = remember { mutableStateOf("") }
    val showCreateDialog = remember { mutableStateOf(false) }
    // These four values drive the cancellation dialog: the order being cancelled, the chosen
    // reason code, the free-text detail and whether the reason menu is open.
    val pendingUberCancellationOrder = remember { mutableStateOf<OrderSummary?>(null) }
    val selectedUberCancellationReason = remember { mutableStateOf<UberCancellationReason?>(null) }
    val customUberCancellationReason = remember { mutableStateOf("") }
    val showUberCancellationReasons = remember { mutableStateOf(false) }
    val stickerProfiles = remember { mutableStateOf<List<StickerProfileData>>(emptyList()) }
    val showProfiles = remember { mutableStateOf(false) }
    // A non-null order opens the label-printing dialog for that order.
    val labelOrder = remember { mutableStateOf<OrderSummary?>(null) }

    // Launches in the screen scope and returns at once, so callers such as the LaunchedEffect do
    // not wait for the fetch to finish.
    val onRefresh: () -> Unit = {
        scope.launch {
            loading.value = true
            try {
                val r = apiJson.decodeFromString(ErpOrdersResponse.serializer(), ErpApi.fetchOrders(apiBaseUrl, null, token, businessId))
                // Local entries whose ids the server now returns are cleared first. The next line
                // then rebuilds the list as server orders plus the remaining local ones, without
                // duplicates.
                LocalPendingOrders.clearSynced(r.orders.map { it.id }.toSet())
                orders.value = r.orders + LocalPendingOrders.all()
                summary.value = r.summary
                // A null businessId is passed to the alerts as an empty string.
                MarketplaceAlerts.onOrdersLoaded(r.orders, businessId.orEmpty())
            } catch (e: Exception) {
                // On failure, the previously shown server orders (ids not starting with "local-")
                // are kept and the current local queue is re-appended, so local orders are not
                // listed twice.
                orders.value = orders.value.filter { !it.id.startsWith("local-") } + LocalPendingOrders.all()
                toast.value = "Error: ${e.message}"
            }
            // Runs after both the success path and the caught-error path, so the refresh button is
            // enabled again.
            loading.value = false
        }
    }
    // Keyed on businessId, so switching business reloads both the orders and the sticker profiles.
    // A failed profile load silently leaves the list empty.
    LaunchedEffect(businessId) {
        onRefresh()
        stickerProfiles.value = runCatching { ErpApi.loadStickerProfiles(apiBaseUrl, token, businessId.orEmpty()) }.getOrDefault(emptyList())
    }
    // The effect restarts whenever the message changes, so each new message gets a full 4 seconds
    // before it is cleared. Setting the same text again does not count as a change and does not
    // restart the timer.
    LaunchedEffect(toast.value) { if (toast.value != null) { delay(4_000); toast.value = null } }

    // An order is shown only if it passes both the status filter and the search. The search text
    // is trimmed and matched without case against customer name, order number and id. For example,
    // " 12 " matches order number "A12".
    val visible = orders.value.filter { o ->
        (statusFilter.value == null || OrderStatus.fromApi(o.status) == statusFilter.value) &&
            (query.value.isBlank() || listOf(o.customerName, o.orderNumber, o.id).any { it.contains(query.value.trim(), ignoreCase = true) })
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBack) { Text("Volver") }
                Text("Pedidos", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
                // The button stays disabled while a refresh is running, which prevents overlapping
                // fetches.
                IconButton(onClick = onRefresh, enabled = !loading.value, content = S.refreshIcon)
                OutlinedButton(onClick = { showProfiles.value = true }, content = S.profilesButtonContent)
                Button(
                    onClick = { showCreateDialog.value = true },
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
                    content = S.newOrderButtonContent,
                )
            }
            // These counts come from the server summary and do not include locally queued orders
            // or the active filters.
            Text(
                "Total ${summary.value.total} · Pendientes ${summary.value.pending} · Pagados ${summary.value.paid} · Entregados ${summary.value.fulfilled}",
                fontSize = 12.sp, color = AppColors.textSecondary, modifier = Modifier.testTag("orders-summary"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                FilterChip(selected = statusFilter.value == null, onClick = { statusFilter.value = null }, label = { Text("Todos") })
                OrderStatus.entries.forEach { st ->
                    FilterChip(selected = statusFilter.value == st, onClick = { statusFilter.value = st }, label = { Text(st.label) })
                }
                OutlinedTextField(
                    query.value, { query.value = it }, singleLine = true, placeholder = S.searchPlaceholder, leadingIcon = S.searchIcon,
                    modifier = Modifier.weight(1f),
                )
            }
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by id, so server and local order ids must not collide within the
                // list.
                items(visible, key = { it.id }) { order ->
                    val marketplace = isMarketplaceOrder(order)
                    val status = OrderStatus.fromApi(order.status)
                    Surface(shape = RoundedCornerShape(12.dp), color = Color.White, modifier = Modifier.fillMaxWidth()) {
                        // expandedOrderId holds a single id, so at most one card shows its details
                        // at a time.
                        Column(
                            Modifier.clickable(onClick = ToggleOrderExpanded(order, expandedOrderId)).padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    "#${order.orderNumber.ifBlank { order.id.takeLast(6) }} · ${order.customerName.ifBlank { "Cliente" }}",
                                    fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary, modifier = Modifier.weight(1f),
                                )
                                if (order.source.isNotBlank()) Text(order.source, fontSize = 11.sp, color = AppColors.textSecondary)
                                Surface(shape = RoundedCornerShape(8.dp), color = status.bgColor) {
                                    Text(status.label, color = status.textColor, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                                }
                                Text(formatCurrency(order.displayTotalCents), fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
                            }
                            if (expandedOrderId.value == order.id) {
                                order.items.forEach { Text("x${formatQty(it.quantity)} ${it.productName}  ${formatCurrency(it.totalPriceCents)}", fontSize = 12.sp) }
                                // Phone, address, notes and payment label are each shown only when
                                // non-blank.
                                listOf(order.customerPhone, order.shippingAddress, order.notes, paymentLabel(order.paymentMethod))
                                    .filter { it.isNotBlank() }.forEach { Text(it, fontSize = 12.sp, color = AppColors.textSecondary) }
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // A null next status (fulfilled, cancelled or unknown) hides
                                    // the advance button.
                                    val next = nextOrderStatus(order.status, marketplace)
                                    val busy = actionLoading.value == order.id
                                    if (next != null) {
                                        Button(
                                            onClick = AdvanceOrderStatus(order, marketplace, businessId, scope, apiBaseUrl, bootstrap, onRefresh, actionLoading, toast),
                                            enabled = !busy,
                                        ) { Text("→ ${next.label}") }
                                    }
                                    // Cancellation is offered for every status except FULFILLED
                                    // and CANCELLED.
                                    if (status != OrderStatus.FULFILLED && status != OrderStatus.CANCELLED) {
                                        OutlinedButton(
                                            onClick = UberCancellationAction(
                                                marketplace, order, businessId, pendingUberCancellationOrder, selectedUberCancellationReason,
                                                customUberCancellationReason, showUberCancellationReasons, scope, toast, apiBaseUrl, bootstrap,
                                                onRefresh, actionLoading,
                                            ),
                                            enabled = !busy,
                                        ) { Text("Cancelar pedido") }
                                    }
                                    // A new PrintOrder is built on each click and invoked with
                                    // this order.
                                    OutlinedButton(onClick = { PrintOrder(scope, toast)(order) }, content = S.reprintOrderButtonContent)
                                    OutlinedButton(onClick = { labelOrder.value = order }, content = S.printLabelButtonContent)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The snackbar is drawn last inside the Box, so it overlays the bottom of the list.
        toast.value?.let { Snackbar(Modifier.align(Alignment.BottomCenter).padding(16.dp)) { Text(it) } }
    }

    // The dialog is shown while an order is pending cancellation. Closing or confirming it clears
    // that order, but the chosen reason and detail stay in state.
    pendingUberCancellationOrder.value?.let { order ->
        val reason = selectedUberCancellationReason.value
        AlertDialog(
            onDismissRequest = { pendingUberCancellationOrder.value = null },
            title = { Text("Cancelar pedido ${order.orderNumber}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ExposedDropdownMenuBox(
                        expanded = showUberCancellationReasons.value,
                        onExpandedChange = { showUberCancellationReasons.value = it },
                    ) {
                        // The field is read-only and serves only as the menu anchor; it shows the
                        // chosen reason's label, or nothing when no reason is chosen.
                        OutlinedTextField(
                            value = reason?.label.orEmpty(), onValueChange = {}, readOnly = true,
                            label = S.reasonLabel, placeholder = S.reasonPlaceholder,
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(showUberCancellationReasons.value) },
                            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                        )
                        ExposedDropdownMenu(expanded = showUberCancellationReasons.value, onDismissRequest = { showUberCancellationReasons.value = false }) {
                            uberCancellationReasons.forEach { r ->
                                DropdownMenuItem(text = { Text(r.label) }, onClick = {
                                    selectedUberCancellationReason.value = r
                                    showUberCancellationReasons.value = false
                                })
                            }
                        }
                    }
                    // The detail is required: the confirm button stays disabled until both a
                    // reason is chosen and this text is non-blank.
                    OutlinedTextField(
                        customUberCancellationReason.value, { customUberCancellationReason.value = it },
                        label = S.reasonDetailLabel, modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = reason != null && customUberCancellationReason.value.isNotBlank(),
                    onClick = {
                        pendingUberCancellationOrder.value = null
                        submitCancellation(
                            scope, toast, apiBaseUrl, bootstrap, onRefresh, actionLoading, order,
                            reason!!.code, customUberCancellationReason.value.trim(),
                        )
                    },
                ) { Text("Cancelar pedido") }
            },
            dismissButton = { TextButton(onClick = { pendingUberCancellationOrder.value = null }, content = S.backText) },
        )
    }

    // The dialog receives showCreateDialog so it and CreateOrderTask can close it.
    if (showCreateDialog.value) CreateOrderDialog(apiBaseUrl, bootstrap, businessId, onRefresh, toast, showCreateDialog)

    // The name and size fields are remembered inside this branch, so they reset to "", "50" and
    // "30" each time the dialog is reopened.
    if (showProfiles.value) {
        val name = remember { mutableStateOf("") }
        val widthMm = remember { mutableStateOf("50") }
        val heightMm = remember { mutableStateOf("30") }
        AlertDialog(
            onDismissRequest = { showProfiles.value = false },
            title = S.labelProfilesTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each delete runs in its own coroutine. deleteStickerProfile receives
                    // stickerProfiles and toast.
                    stickerProfiles.value.forEach { p ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${p.name} (${p.widthMm}×${p.heightMm} mm)", modifier = Modifier.weight(1f))
                            IconButton(onClick = {
                                scope.launch { deleteStickerProfile(apiBaseUrl, bootstrap, businessId, p.id, stickerProfiles, toast) }
                            }, content = S.deleteIcon)
                        }
                    }
                    // The save button is enabled only with a non-blank name. Sizes that do not
                    // parse as integers fall back to 50 and 30 mm on save; only the name is
                    // cleared afterwards.
                    OutlinedTextField(name.value, { name.value = it }, label = S.profileNameLabel, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(widthMm.value, { widthMm.value = it }, label = S.widthMmLabel, singleLine = true, modifier = Modifier.weight(1f))
                        OutlinedTextField(heightMm.value, { heightMm.value = it }, label = S.heightMmLabel, singleLine = true, modifier = Modifier.weight(1f))
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = name.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
                    onClick = {
                        val profile = StickerProfileData(
                            name = name.value.trim(), widthMm = widthMm.value.toIntOrNull() ?: 50, heightMm = heightMm.value.toIntOrNull() ?: 30,
                        )
                        scope.launch { saveStickerProfile(apiBaseUrl, bootstrap, businessId, profile, stickerProfiles, toast) }
                        name.value = ""
                    },
                    content = S.saveText,
                )
            },
            dismissButton = { TextButton(onClick = { showProfiles.value = false }, content = S.closeText) },
        )
    }

    // Choosing a profile closes the dialog first, then prints in the background and reports the
    // result in the toast.
    labelOrder.value?.let { order ->
        AlertDialog(
            onDismissRequest = { labelOrder.value = null },
            title = { Text("Etiqueta del pedido ${order.orderNumber}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // With no profiles, only the notice and the close button are shown, so nothing
                    // can be printed from here.
                    if (stickerProfiles.value.isEmpty()) S.noProfilesText()
                    stickerProfiles.value.forEach { p ->
                        OutlinedButton(onClick = {
                            labelOrder.value = null
                            scope.launch {
                                // printSticker returns whether the job was sent; false produces
                                // the printer-check message.
                                val printed = PrintJobs.printSticker(orderLabelBytes(order, p))
                                toast.value = if (printed) "Etiqueta enviada a la impresora." else "No se pudo imprimir la etiqueta. Revisa la impresora configurada."
                            }
                        }, modifier = Modifier.fillMaxWidth()) { Text("${p.name} (${p.widthMm}×${p.heightMm} mm)") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { labelOrder.value = null }, content = S.closeText) },
        )
    }
}

/** "Nuevo pedido": cliente, productos (preparados e inventario), medio de pago; CreateOrderTask lo crea o lo encola. */
@Composable
private fun CreateOrderDialog(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    onRefresh: () -> Unit,
    toast: MutableState<String?>,
    showCreateDialog: MutableState<Boolean>,
) {
    // Every field here is remembered inside the dialog, so the cart and inputs are lost whenever
    // the dialog closes.
    val scope = rememberCoroutineScope()
    val customerName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    // When the sales config lists no payment methods, cash, card and transfer are offered, so
    // first() always has an element.
    val methods = bootstrap.overview.salesConfig?.paymentMethods.orEmpty().ifEmpty { listOf("cash", "card", "transfer") }
    // The initial selection is captured once; later changes to the method list do not reset it.
    val paymentMethod = remember { mutableStateOf(methods.first()) }
    val lines = remember { mutableStateOf<List<CartLine>>(emptyList()) }
    val productQuery = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // The catalog is rebuilt on each recomposition from ACTIVE prepared products and ACTIVE
    // inventory items, each as a one-unit CartLine at its sale price.
    val catalog = bootstrap.preparedProducts.filter { it.status == "ACTIVE" }.map { CartLine("prepared", it.id, it.name, it.salePriceCents, 1) } +
        bootstrap.overview.inventorySnapshot.filter { it.status == "ACTIVE" }.map { CartLine("inventory", it.id, it.name, it.priceCents, 1) }
    // Suggestions appear only while the search is non-blank and are capped at 6 name matches.
    val matches = if (productQuery.value.isBlank()) emptyList() else catalog.filter { it.name.contains(productQuery.value.trim(), ignoreCase = true) }.take(6)

    // Changes the quantity of the line with the same refId and drops it when the result is 0 or
    // less. For example, quantity 1 with delta -1 removes the line.
    fun change(line: CartLine, delta: Int) {
        lines.value = lines.value.mapNotNull { if (it.refId == line.refId) it.copy(quantity = it.quantity + delta).takeIf { c -> c.quantity > 0 } else it }
    }

    AlertDialog(
        onDismissRequest = { showCreateDialog.value = false },
        title = { Text("Nuevo pedido") },
        text = {
            Column(Modifier.heightIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(customerName.value, { customerName.value = it }, label = S.customerNameLabel, singleLine = true)
                OutlinedTextField(phone.value, { phone.value = it }, label = S.phoneLabel, singleLine = true)
                OutlinedTextField(address.value, { address.value = it }, label = S.deliveryAddressLabel, singleLine = true)
                OutlinedTextField(notes.value, { notes.value = it }, label = S.notesLabel, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    methods.forEach { m ->
                        FilterChip(selected = paymentMethod.value == m, onClick = { paymentMethod.value = m }, label = { Text(paymentLabel(m)) })
                    }
                }
                OutlinedTextField(
                    productQuery.value, { productQuery.value = it }, singleLine = true,
                    placeholder = S.searchPlaceholder, leadingIcon = S.searchIcon, modifier = Modifier.testTag("order-product-search"),
                )
                matches.forEach { m ->
                    Text(
                        "${m.name}  ${formatCurrency(m.unitPriceCents)}", fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Picking a product already in the cart adds one unit instead of a
                            // second line. Clearing the search afterwards hides the suggestions.
                            lines.value = if (lines.value.any { it.refId == m.refId }) lines.value.map { if (it.refId == m.refId) it.copy(quantity = it.quantity + 1) else it }
                            else lines.value + m
                            productQuery.value = ""
                        }.padding(4.dp),
                    )
                }
                lines.value.forEach { line ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${line.name} x${line.quantity}", fontSize = 12.sp, modifier = Modifier.weight(1f))
                        Text(formatCurrency(line.totalPriceCents), fontSize = 12.sp)
                        IconButton(onClick = { change(line, -1) }, content = S.removeIcon)
                        IconButton(onClick = { change(line, 1) }, content = S.addIcon)
                        IconButton(onClick = { lines.value = lines.value.filter { it.refId != line.refId } }, content = S.closeIcon)
                    }
                }
                // The total is the sum of each line's totalPriceCents.
                Text("Total ${formatCurrency(lines.value.sumOf { it.totalPriceCents })}", fontWeight = FontWeight.Bold)
            }
        },
        confirmButton = {
            Button(
                enabled = !saving.value && lines.value.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
                onClick = {
                    scope.launch {
                        // saving stays true until run() returns, which keeps the create button
                        // disabled and blocks a second submission.
                        saving.value = true
                        CreateOrderTask(
                            apiBaseUrl, bootstrap, businessId, customerName.value.trim(), phone.value.trim(), address.value.trim(),
                            notes.value.trim(), paymentMethod.value, lines.value, onRefresh, toast, showCreateDialog,
                        ).run()
                        saving.value = false
                    }
                },
                content = S.createOrderText,
            )
        },
        dismissButton = { TextButton(onClick = { showCreateDialog.value = false }, content = S.cancelText) },
    )
}
