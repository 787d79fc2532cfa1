package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LocalDining
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.model.BusinessExperience
import cl.teldarix.erp.core.model.PosConfigurationType
import cl.teldarix.erp.core.ui.components.BrandBlock
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Lock

/** Secciones de la barra lateral cuyas pantallas existen. */
internal fun sidebarEntries(): List<SidebarEntry> = listOf(
    SidebarEntry(MenuItem("dashboard", "Resumen", Icons.Filled.Dashboard), emptyList()),
    SidebarEntry(MenuItem("pos", "Nueva venta", Icons.Filled.PointOfSale), emptyList()),
    SidebarEntry(MenuItem("consumo", "Consumo interno", Icons.Filled.LocalDining), emptyList()),
    SidebarEntry(
        MenuItem("restaurant", "Restaurante", Icons.Filled.TableRestaurant),
        listOf(SubMenuItem("local", "Local", "restaurant"), SubMenuItem("orders", "Pedidos", "restaurant"), SubMenuItem("kds", "KDS", "restaurant")),
    ),
    SidebarEntry(MenuItem("reservations", "Reservas", Icons.Filled.EventSeat), emptyList()),
    SidebarEntry(
        MenuItem("inventory", "Inventario", Icons.Filled.Inventory2),
        listOf(
            SubMenuItem("inventory_list", "Productos", "inventory"),
            SubMenuItem("bulk_scan", "Escaneo masivo", "inventory"),
            SubMenuItem("count", "Conteo", "inventory"),
        ),
    ),
    SidebarEntry(
        MenuItem("products", "Productos", Icons.Filled.Fastfood),
        listOf(
            SubMenuItem("prepared", "Productos preparados", "products"),
            SubMenuItem("combos", "Combos y Menús", "products"),
        ),
    ),
    SidebarEntry(MenuItem("promotions", "Ofertas", Icons.Filled.LocalOffer), emptyList()),
    SidebarEntry(MenuItem("purchases", "Compras", Icons.Filled.ShoppingCart), emptyList()),
    SidebarEntry(MenuItem("warehouses", "Bodegas", Icons.Filled.Warehouse), emptyList()),
    SidebarEntry(MenuItem("stickers", "Etiquetas", Icons.AutoMirrored.Filled.Label), emptyList()),
    SidebarEntry(
        MenuItem("workday", "Jornada", Icons.Filled.Schedule),
        listOf(
            SubMenuItem("shift", "Turno de caja", "workday"),
            SubMenuItem("cash", "Cuadre de Caja", "workday"),
        ),
    ),
    SidebarEntry(MenuItem("team", "Equipo", Icons.Filled.Groups), emptyList()),
    SidebarEntry(MenuItem("customers", "Clientes", Icons.Filled.People), emptyList()),
    SidebarEntry(MenuItem("finance", "Finanzas", Icons.Filled.AccountBalanceWallet), emptyList()),
    SidebarEntry(MenuItem("reports", "Informes", Icons.Filled.Assessment), emptyList()),
    SidebarEntry(MenuItem("crm", "CRM / Proyectos", Icons.Filled.Handshake), emptyList()),
    SidebarEntry(
        MenuItem("settings", "Configuración", Icons.Filled.Settings),
        listOf(
            SubMenuItem("printers", "Impresión y dispositivos", "settings"),
            SubMenuItem("terminals", "Terminales de pago", "settings"),
            SubMenuItem("emission", "Emisión SII", "settings"),
            SubMenuItem("categories", "Categorías", "settings"),
            SubMenuItem("kds_zones", "Zonas KDS", "settings"),
            SubMenuItem("integrations", "Uber Eats", "settings"),
            SubMenuItem("devices", "Equipos conectados", "settings"),
            SubMenuItem("security", "Seguridad", "settings"),
            SubMenuItem("system", "Sistema", "settings"),
        ),
    ),
)

/** Secciones de mesas y cocina: solo para negocios de comida (o sin configuración POS elegida). */
private val foodServiceSections = setOf("restaurant", "reservations", "kds_zones")

/** Modos de la sección restaurante que TabConfig.enabledModes puede apagar. */
private val restaurantModes = setOf("local", "orders", "kds")

/**
 * Entradas visibles según la configuración: [TabConfig.hiddenMenuItems] oculta entradas y submenús
 * por id, [TabConfig.enabledModes] los modos local/pedidos/KDS, y la configuración POS las secciones
 * de comida en negocios que no lo son.
 */
internal fun visibleSidebar(
    entries: List<SidebarEntry>,
    tabConfig: TabConfig?,
    experience: BusinessExperience,
): List<SidebarEntry> {
    val hidden = tabConfig?.hiddenMenuItems.orEmpty().toSet()
    val modes = tabConfig?.enabledModes
    val food = experience in setOf(BusinessExperience.FOOD_SERVICE, BusinessExperience.CAFE_BAR, BusinessExperience.GENERIC)
    return entries.mapNotNull { entry ->
        val id = entry.menu.id
        if (id in hidden || (!food && id in foodServiceSections) || (modes != null && id in restaurantModes && id !in modes)) {
            return@mapNotNull null
        }
        val subs = entry.subs.filter { sub ->
            sub.id !in hidden && (food || sub.id !in foodServiceSections) &&
                (modes == null || sub.id !in restaurantModes || sub.id in modes)
        }
        if (entry.subs.isNotEmpty() && subs.isEmpty()) null else entry.copy(subs = subs)
    }
}

/** Entradas cuyo nombre o submenú contiene [query] (sin distinguir mayúsculas). */
internal fun filterSidebar(entries: List<SidebarEntry>, query: String): List<SidebarEntry> {
    val q = query.trim()
    if (q.isEmpty()) return entries
    return entries.mapNotNull { entry ->
        if (entry.menu.label.contains(q, ignoreCase = true)) entry
        else entry.subs.filter { it.label.contains(q, ignoreCase = true) }
            .takeIf { it.isNotEmpty() }?.let { entry.copy(subs = it) }
    }
}

/**
 * Shell tras el login: barra lateral con secciones y búsqueda, y la pantalla elegida. [businessId] es
 * el negocio en uso; [onReload] vuelve a cargar los datos (bootstrap) tras un cambio.
 */
@Composable
internal fun MainShell(
    bootstrap: ErpBootstrap,
    apiBaseUrl: String,
    businessId: String,
    onReload: () -> Unit,
    onLogout: () -> Unit,
    tabConfig: TabConfig? = null,
    posConfiguration: PosConfigurationType? = null,
    salespersonName: String? = null,
) {
    val selected = remember { mutableStateOf<String?>(null) }
    val expanded = remember { mutableStateOf(setOf<String>()) }
    val query = remember { mutableStateOf("") }
    val entries = filterSidebar(sidebarEntries(), query.value)
        .filter { it.menu.id != "consumo" || isConsumoInternoEnabled(bootstrap.overview.salesConfig) }
    val businessName = bootstrap.businesses.firstOrNull { it.id == businessId }?.name ?: bootstrap.login.user.businessName.orEmpty()
    // Quien atiende: el vendedor elegido con su PIN; en gerencia, el usuario de la sesión.
    val salesperson = salespersonName ?: bootstrap.login.user.name ?: bootstrap.login.user.email
    bluetoothScaleEffect()

    Row(Modifier.fillMaxSize()) {
        Column(
            Modifier.width(260.dp).fillMaxHeight().background(brandColors.sidebarBg).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BrandBlock(onDark = true)
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = { Text("Buscar sección", color = brandColors.sidebarMuted) },
                leadingIcon = { Icon(Icons.Filled.Search, null, tint = brandColors.sidebarMuted) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = brandColors.sidebarText,
                    unfocusedTextColor = brandColors.sidebarText,
                ),
                modifier = Modifier.fillMaxWidth().testTag("sidebar-search")
                    .onPreviewKeyEvent(SidebarEscapeClearKey(query)),
            )
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items(visibleSidebar(entries, tabConfig, experienceOf(posConfiguration)), key = { it.menu.id }) { entry ->
                    val open = query.value.isNotBlank() || entry.menu.id in expanded.value
                    SidebarRow(
                        label = entry.menu.label,
                        icon = entry.menu.icon,
                        active = selected.value == entry.menu.id,
                        trailing = if (entry.subs.isEmpty()) null else if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    ) {
                        if (entry.subs.isEmpty()) selected.value = entry.menu.id
                        else expanded.value = if (entry.menu.id in expanded.value) expanded.value - entry.menu.id else expanded.value + entry.menu.id
                    }
                    if (open) entry.subs.forEach { sub ->
                        SidebarRow(label = sub.label, icon = null, active = selected.value == sub.id, indent = true) {
                            selected.value = sub.id
                        }
                    }
                }
            }
            val user = bootstrap.login.user
            Text(
                user.name ?: user.email,
                color = brandColors.sidebarText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            (bootstrap.businesses.firstOrNull { it.id == businessId }?.name ?: user.businessName)
                ?.let { Text(it, color = brandColors.sidebarMuted, fontSize = 12.sp) }
            SidebarRow(label = "Cerrar sesión", icon = Icons.AutoMirrored.Filled.Logout, active = false, onClick = onLogout)
        }
        Box(Modifier.weight(1f).fillMaxHeight().background(AppColors.background)) {
            val back = { selected.value = null }
            val token = bootstrap.login.accessToken
            val inventory = bootstrap.overview.inventorySnapshot
            // As pollBootstrap does with each fresh bootstrap: the stores the sale screens read.
            LaunchedEffect(bootstrap) {
                bootstrap.overview.categoryConfig?.let(CategoryStore::updateConfig)
                PromotionStore.syncFromApi(bootstrap.promotions)
                ComboStore.syncFromApi(bootstrap.combos)
            }
            when (selected.value) {
                "devices" -> DevicesScreen(apiBaseUrl, bootstrap, businessId, onBack = back)
                "security" -> SecurityScreen(apiBaseUrl, bootstrap, businessId, onReload, onBack = back)
                "prepared", "combos" -> ProductsScreen(apiBaseUrl, token, businessId, bootstrap.preparedProducts, inventory, bootstrap.combos, onReload,
                    initialTab = if (selected.value == "combos") 1 else 0)
                "promotions" -> PromotionsScreen(apiBaseUrl, token, businessId, bootstrap.promotions, inventory, bootstrap.preparedProducts, bootstrap.overview.salesConfig, onReload)
                "categories" -> CategoriesScreen(apiBaseUrl, token, businessId, bootstrap.overview.categoryConfig, inventory, bootstrap.preparedProducts, onReload)
                "emission" -> EmissionConfigScreen(bootstrap, onBack = back)
                "pos" -> WalkInSaleScreen(bootstrap, apiBaseUrl, businessId, businessName, salesperson, onSaleComplete = onReload)
                "consumo" -> ConsumptionScreen(bootstrap, apiBaseUrl, businessId, businessName, salesperson, onSaleComplete = onReload)
                "system" -> UiThemeScreen(apiBaseUrl, onBack = back)
                "dashboard" -> DashboardScreen(bootstrap)
                "reports" -> ReportsScreen(bootstrap)
                "crm" -> CrmScreen()
                "terminals" -> PaymentTerminalConfigSection(apiBaseUrl, bootstrap.login.accessToken, businessId)
                "local" -> TableMapScreen(apiBaseUrl, bootstrap, businessId, onRefresh = onReload)
                "reservations" -> ReservationsScreen(apiBaseUrl, bootstrap, businessId)
                "orders" -> OrdersScreen(apiBaseUrl, bootstrap, businessId, onBack = back)
                "kds" -> KdsScreen(apiBaseUrl, bootstrap, businessId)
                "kds_zones" -> KdsZonesScreen(apiBaseUrl, bootstrap.login.accessToken, businessId, onBack = back)
                "integrations" -> UberEatsStoresScreen(apiBaseUrl, bootstrap.login.accessToken, businessId, onBack = back)
                "inventory_list", "count" ->
                    InventorySection(bootstrap, apiBaseUrl, businessId, onReload, startWithCount = selected.value == "count")
                "bulk_scan" -> BulkScanScreen(bootstrap.overview.inventorySnapshot, apiBaseUrl, bootstrap.login.accessToken, businessId, onReload)
                "warehouses" -> WarehousesScreen(apiBaseUrl, bootstrap.login.accessToken, businessId)
                "purchases" -> PurchasesScreen(apiBaseUrl, bootstrap.login.accessToken, businessId, bootstrap.overview, onReload)
                "printers" -> PrintConfigScreen(onBack = back)
                "stickers" -> StickerEditorScreen(apiBaseUrl, bootstrap, businessId)
                "shift", "cash" -> WorkdayScreen(
                    bootstrap, apiBaseUrl, businessId, { onReload() }, onReload, back,
                    initialTab = if (selected.value == "cash") "cuadre" else "jornada",
                )
                "team" -> TeamScreen(bootstrap, apiBaseUrl, businessId, onReload, onBack = back)
                "customers" -> CustomersScreen(bootstrap, apiBaseUrl, businessId, onReload, onBack = back)
                "finance" -> FinanceScreen(bootstrap, apiBaseUrl, businessId, onReload, onBack = back)
                else -> Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Hola, ${bootstrap.login.user.name ?: bootstrap.login.user.email}",
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = AppColors.textPrimary,
                    )
                    Text("Elige una sección en la barra lateral.", color = AppColors.textSecondary)
                }
            }
        }
    }
}

@Composable
private fun SidebarRow(
    label: String,
    icon: ImageVector?,
    active: Boolean,
    indent: Boolean = false,
    trailing: ImageVector? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (active) brandColors.sidebarAccent else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(start = if (indent) 36.dp else 10.dp, end = 10.dp, top = 9.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (icon != null) Icon(icon, null, tint = brandColors.sidebarText, modifier = Modifier.size(20.dp))
        Text(label, color = brandColors.sidebarText, fontSize = 14.sp, modifier = Modifier.weight(1f))
        if (trailing != null) Icon(trailing, null, tint = brandColors.sidebarMuted, modifier = Modifier.size(18.dp))
        else Spacer(Modifier.size(0.dp))
    }
}
