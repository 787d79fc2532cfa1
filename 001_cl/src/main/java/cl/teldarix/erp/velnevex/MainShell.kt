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
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.LocalDining
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import cl.teldarix.erp.core.ui.components.BrandBlock
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors

/** Secciones de la barra lateral cuyas pantallas existen. */
internal fun sidebarEntries(): List<SidebarEntry> = listOf(
    SidebarEntry(MenuItem("pos", "Nueva venta", Icons.Filled.PointOfSale), emptyList()),
    SidebarEntry(MenuItem("consumo", "Consumo interno", Icons.Filled.LocalDining), emptyList()),
    SidebarEntry(
        MenuItem("restaurant", "Restaurante", Icons.Filled.TableRestaurant),
        listOf(SubMenuItem("local", "Local", "restaurant"), SubMenuItem("orders", "Pedidos", "restaurant"), SubMenuItem("kds", "KDS", "restaurant")),
    ),
    SidebarEntry(MenuItem("reservations", "Reservas", Icons.Filled.EventSeat), emptyList()),
    SidebarEntry(
        MenuItem("settings", "Configuración", Icons.Filled.Settings),
        listOf(
            SubMenuItem("emission", "Emisión SII", "settings"),
            SubMenuItem("system", "Sistema", "settings"),
            SubMenuItem("kds_zones", "Zonas KDS", "settings"),
            SubMenuItem("integrations", "Uber Eats", "settings"),
        ),
    ),
)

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
) {
    val selected = remember { mutableStateOf<String?>(null) }
    val expanded = remember { mutableStateOf(setOf<String>()) }
    val query = remember { mutableStateOf("") }
    val entries = filterSidebar(sidebarEntries(), query.value)
        .filter { it.menu.id != "consumo" || isConsumoInternoEnabled(bootstrap.overview.salesConfig) }
    val businessName = bootstrap.businesses.firstOrNull { it.id == businessId }?.name ?: bootstrap.login.user.businessName.orEmpty()
    val salesperson = bootstrap.login.user.name ?: bootstrap.login.user.email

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
                items(entries, key = { it.menu.id }) { entry ->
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
            user.businessName?.let { Text(it, color = brandColors.sidebarMuted, fontSize = 12.sp) }
            SidebarRow(label = "Cerrar sesión", icon = Icons.AutoMirrored.Filled.Logout, active = false, onClick = onLogout)
        }
        Box(Modifier.weight(1f).fillMaxHeight().background(AppColors.background)) {
            val back = { selected.value = null }
            when (selected.value) {
                "emission" -> EmissionConfigScreen(bootstrap, onBack = back)
                "pos" -> WalkInSaleScreen(bootstrap, apiBaseUrl, businessId, businessName, salesperson, onSaleComplete = onReload)
                "consumo" -> ConsumptionScreen(bootstrap, apiBaseUrl, businessId, businessName, salesperson, onSaleComplete = onReload)
                "system" -> UiThemeScreen(apiBaseUrl, onBack = back)
                "local" -> TableMapScreen(apiBaseUrl, bootstrap, businessId, onRefresh = onReload)
                "reservations" -> ReservationsScreen(apiBaseUrl, bootstrap, businessId)
                "orders" -> OrdersScreen(apiBaseUrl, bootstrap, businessId, onBack = back)
                "kds" -> KdsScreen(apiBaseUrl, bootstrap, businessId)
                "kds_zones" -> KdsZonesScreen(apiBaseUrl, bootstrap.login.accessToken, businessId, onBack = back)
                "integrations" -> UberEatsStoresScreen(apiBaseUrl, bootstrap.login.accessToken, businessId, onBack = back)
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
