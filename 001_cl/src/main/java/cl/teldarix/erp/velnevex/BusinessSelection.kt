package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.model.BusinessExperience
import cl.teldarix.erp.core.model.BusinessProfileState
import cl.teldarix.erp.core.model.PosConfigurationType
import cl.teldarix.erp.core.model.SiteOption
import cl.teldarix.erp.core.model.configurationLabel
import cl.teldarix.erp.core.model.posConfigurationOptions
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors

// ── Configuración POS y local elegidos (por negocio, en el almacén local) ──────

/** Configuración POS elegida para el negocio; null si aún no se eligió. */
fun savedPosConfiguration(businessId: String): PosConfigurationType? =
    runCatching { SessionManager.getMapViewState("pos_config_$businessId") }.getOrNull()
        ?.let { name -> PosConfigurationType.entries.firstOrNull { it.name == name } }

fun savePosConfiguration(businessId: String, type: PosConfigurationType) =
    SessionManager.saveMapViewState("pos_config_$businessId", type.name)

/** Local (sitio) elegido en gerencia para el negocio; "" si ninguno. */
fun savedSiteId(businessId: String): String =
    runCatching { SessionManager.getMapViewState("site_$businessId") }.getOrDefault("")

/** Tipo de negocio que da cada configuración POS; sin configuración, genérico. */
fun experienceOf(type: PosConfigurationType?): BusinessExperience = when (type) {
    PosConfigurationType.SALES, PosConfigurationType.MINIMARKET -> BusinessExperience.RETAIL
    PosConfigurationType.RESTAURANT -> BusinessExperience.FOOD_SERVICE
    PosConfigurationType.GROCERY -> BusinessExperience.GROCERY
    PosConfigurationType.CLOTHING -> BusinessExperience.CLOTHING
    PosConfigurationType.CAFE_BAR -> BusinessExperience.CAFE_BAR
    null -> BusinessExperience.GENERIC
}

/** Perfil del local: el de la configuración POS elegida; sin ella, el modo general. */
fun resolveBusinessProfile(site: SiteSummary, posConfiguration: PosConfigurationType?): BusinessProfileState {
    val option = posConfigurationOptions.firstOrNull { it.type == posConfiguration }
    return BusinessProfileState(
        label = posConfiguration?.let(::configurationLabel) ?: "Modo general",
        description = option?.subtitle ?: "${site.name}: elige la configuración del punto de venta",
        experience = experienceOf(posConfiguration),
    )
}

@Composable
fun SiteOptionContent(item: SiteOption, resolvedProfile: BusinessProfileState) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Store, null, tint = brandColors.sidebarAccent, modifier = Modifier.size(28.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.site.name.ifBlank { item.site.slug }, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
            Text(resolvedProfile.label, fontSize = 13.sp, color = brandColors.sidebarAccent)
            Text(resolvedProfile.description, fontSize = 12.sp, color = AppColors.textSecondary)
        }
        Text(
            if (item.licensed) "Con licencia" else "Sin licencia",
            fontSize = 12.sp,
            color = if (item.licensed) brandColors.success else AppColors.textSecondary,
        )
    }
}

// ── Pantallas de elección ─────────────────────────────────────────────────────

@Composable
private fun ChoiceFrame(title: String, subtitle: String, actions: @Composable () -> Unit = {}, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(AppColors.background), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 620.dp).fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
            Text(subtitle, color = AppColors.textSecondary)
            Box(Modifier.weight(1f)) { content() }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { actions() }
        }
    }
}

@Composable
private fun ChoiceCard(title: String, subtitle: String, icon: androidx.compose.ui.graphics.vector.ImageVector, tag: String, trailing: String = "", onClick: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick).testTag(tag),
        shape = RoundedCornerShape(14.dp),
        color = AppColors.surface,
        tonalElevation = 1.dp,
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = brandColors.sidebarAccent, modifier = Modifier.size(28.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
                if (subtitle.isNotBlank()) Text(subtitle, fontSize = 13.sp, color = AppColors.textSecondary)
            }
            if (trailing.isNotBlank()) Text(trailing, fontSize = 12.sp, color = AppColors.textSecondary)
        }
    }
}

/** Negocios del usuario; uno con PIN de acceso lo pide antes de entrar. */
@Composable
internal fun BusinessPickerScreen(
    bootstrap: ErpBootstrap,
    apiBaseUrl: String,
    onChosen: (ErpBusiness) -> Unit,
    onLogout: () -> Unit,
    error: String? = null,
) {
    val user = bootstrap.login.user
    val businesses = bootstrap.businesses.ifEmpty {
        listOfNotNull(user.businessId?.let { ErpBusiness(id = it, name = user.businessName.orEmpty()) })
    }
    val pinFor = remember { mutableStateOf<ErpBusiness?>(null) }
    Box(Modifier.fillMaxSize()) {
        ChoiceFrame(
            title = "Elige un negocio",
            subtitle = error ?: "Hola, ${user.name ?: user.email}. ¿En qué negocio vas a trabajar?",
            actions = { TextButton(onClick = onLogout) { Text("Cerrar sesión") } },
        ) {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(businesses, key = { it.id }) { b ->
                    ChoiceCard(
                        title = b.name.ifBlank { b.id },
                        subtitle = listOfNotNull(b.lineOfBusiness, b.city).joinToString(" · "),
                        icon = if (b.hasAccessPin) Icons.Filled.Lock else Icons.Filled.Store,
                        tag = "business-${b.id}",
                        trailing = if (b.hasAccessPin) "Con PIN" else "",
                    ) { if (b.hasAccessPin) pinFor.value = b else onChosen(b) }
                }
            }
        }
        pinFor.value?.let { b ->
            BusinessAccessPinDialog(
                businessName = b.name,
                apiBaseUrl = apiBaseUrl,
                accessToken = bootstrap.login.accessToken,
                businessId = b.id,
                onVerified = { pinFor.value = null; onChosen(b) },
                onDismiss = { pinFor.value = null },
            )
        }
    }
}

/** Punto de venta: quién atiende, con su PIN; o entrar a gerencia. */
@Composable
internal fun SalespersonPickerScreen(
    bootstrap: ErpBootstrap,
    apiBaseUrl: String,
    businessName: String,
    onChosen: (SalespersonSummary) -> Unit,
    onGerencia: () -> Unit,
    onChangeBusiness: () -> Unit,
) {
    val people = bootstrap.team.salespeople.filter { it.isActive }
    val authFor = remember { mutableStateOf<SalespersonSummary?>(null) }
    ChoiceFrame(
        title = "¿Quién atiende?",
        subtitle = "$businessName · elige tu perfil e ingresa tu PIN",
        actions = {
            Button(onClick = onGerencia, colors = ButtonDefaults.buttonColors(containerColor = brandColors.sidebarAccent)) {
                Text("Entrar a gerencia")
            }
            TextButton(onClick = onChangeBusiness) { Text("Cambiar negocio") }
        },
    ) {
        if (people.isEmpty()) Text("Este negocio no tiene vendedores activos.", color = AppColors.textSecondary)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(people, key = { it.id }) { p ->
                ChoiceCard(p.name, p.role, Icons.Filled.Person, "salesperson-${p.id}") { authFor.value = p }
            }
        }
    }
    authFor.value?.let { p ->
        EmployeeAuthDialog(
            employee = p,
            apiBaseUrl = apiBaseUrl,
            accessToken = bootstrap.login.accessToken,
            onAuthenticated = { authFor.value = null; onChosen(p) },
            onDismiss = { authFor.value = null },
        )
    }
}

/** Gerencia: paso 0 elige el local, paso 1 la configuración del punto de venta; luego el shell. */
@Composable
internal fun GerenciaSetupScreen(
    bootstrap: ErpBootstrap,
    businessId: String,
    gerenciaStep: androidx.compose.runtime.MutableState<Int>,
    onBack: () -> Unit,
) {
    val posConfiguration = remember(businessId) { mutableStateOf(savedPosConfiguration(businessId)) }
    if (gerenciaStep.value == 0) {
        val linked = bootstrap.overview.membership.linkedSiteIds
        val options = bootstrap.overview.linkedSites.map { SiteOption(it, it.stableId in linked) }
        val onSite: (SiteSummary) -> Unit = { site ->
            SessionManager.saveMapViewState("site_$businessId", site.stableId)
            gerenciaStep.value = 1
        }
        val content = SiteSelectionItemContent(options, posConfiguration.value) { option -> SiteSelectAction(onSite, option)() }
        ChoiceFrame(
            title = "Elige el local",
            subtitle = "Local en el que operas como gerencia",
            actions = {
                if (options.isEmpty()) Button(onClick = { gerenciaStep.value = 1 }) { Text("Continuar sin local") }
                TextButton(onClick = onBack) { Text("Volver") }
            },
        ) {
            if (options.isEmpty()) Text("Este negocio aún no tiene locales.", color = AppColors.textSecondary)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(options.size) { index -> with(content) { Content(index) } }
            }
        }
    } else {
        val selected = posConfiguration.value ?: PosConfigurationType.SALES
        ChoiceFrame(
            title = "Configuración del punto de venta",
            subtitle = "Define qué secciones se muestran para este negocio",
            actions = {
                Button(
                    onClick = { savePosConfiguration(businessId, selected); gerenciaStep.value = 2 },
                    modifier = Modifier.testTag("pos-config-continue"),
                ) { Text("Continuar") }
                TextButton(onClick = { gerenciaStep.value = 0 }) { Text("Volver") }
            },
        ) {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(posConfigurationOptions.size) { index ->
                    PosConfigurationOptionItem(posConfigurationOptions, index, selected) { posConfiguration.value = it }
                }
            }
        }
    }
}
