/*
 * Drives the app from launch to the main shell: the theme wraps everything, and AppContent keeps
 * all session and navigation state in remembered MutableState holders. A `when` chain shows
 * exactly one screen, in this order: splash, restore spinner, login, business picker, switch
 * spinner, salesperson picker, gerencia setup, and then the shell. A saved session is restored
 * once at first composition, and `reload` refreshes the bootstrap for the selected business.
 * ShellWithEffects receives the state holders themselves rather than their values, so its effects
 * and buttons can write back into the same state that steers the `when`.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.LocalAppPalette
import cl.teldarix.erp.core.ui.theme.ProvideAppUiTheme
import kotlinx.coroutines.launch

/** Raíz de la aplicación: tema, pantalla de inicio, login, elección de negocio y vendedor, y el shell. */
@Composable
fun App() {
    // LocalAppPalette.current is read inside ProvideAppUiTheme, so MaterialTheme takes its color
    // scheme from whatever palette that wrapper makes current.
    ProvideAppUiTheme {
        MaterialTheme(colorScheme = LocalAppPalette.current.scheme) {
            Box(Modifier.fillMaxSize().background(AppColors.background)) {
                AppContent()
            }
        }
    }
}

/** Bootstrap fresco para [businessId]; queda en la caché offline y marca la conexión en línea. */
private suspend fun loadFreshBootstrap(apiBaseUrl: String, login: LoginResponse, businessId: String?): ErpBootstrap =
    ErpApi.loadBootstrap(apiBaseUrl, login.accessToken, login, businessId).also {
        // The cache save and markOnline only run once loadBootstrap has returned; if it throws,
        // neither happens and the previously cached bootstrap stays in place.
        OfflineBootstrapCache.save(it)
        ConnectivityMonitor.markOnline()
    }

@Composable
private fun AppContent() {
    // Starts true, and the splash branch comes first in the `when`, so the splash covers the
    // screen even while the restore effect is already running.
    val showSplash = remember { mutableStateOf(true) }
    val apiBaseUrl = remember { mutableStateOf(SessionManager.getLoginData()?.apiBaseUrl.orEmpty()) }
    val bootstrap = remember { mutableStateOf<ErpBootstrap?>(null) }
    // Starts true only when a session is saved; it both lets the restore effect proceed and keeps
    // the spinner branch selected.
    val restoring = remember { mutableStateOf(SessionManager.isLoggedIn()) }
    val loginError = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Cargando los datos del negocio recién elegido (antes de elegir vendedor o local).
    val switching = remember { mutableStateOf(false) }
    // Set only when switching to a newly chosen business fails for a reason other than being
    // offline; the business picker displays it.
    val switchError = remember { mutableStateOf<String?>(null) }
    // Negocio, vendedor y modo/paso de gerencia de la última vez (saveNavigationStateEffect).
    val nav = remember { SessionManager.getNavigationState() }
    // With no saved navigation, these start as no business, no salesperson, step 0 and gerencia
    // off.
    val selectedBusinessId = remember { mutableStateOf(nav?.businessId) }
    val selectedSalespersonId = remember { mutableStateOf(nav?.salespersonId) }
    val gerenciaStep = remember { mutableStateOf(nav?.gerenciaStep ?: 0) }
    val gerenciaMode = remember { mutableStateOf(nav?.gerenciaMode ?: false) }
    // Starts null on every launch and is cleared on logout; the shell's registration effects fill
    // it in.
    val deviceSessionId = remember { mutableStateOf<String?>(null) }
    val showCalculator = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Called on each composition with the four holders, so the last business, salesperson and
    // gerencia mode and step are stored for the next launch.
    saveNavigationStateEffect(selectedBusinessId, selectedSalespersonId, gerenciaStep, gerenciaMode)

    // Una sesión guardada evita el login: se recupera el usuario y se cargan los datos del negocio
    // elegido; sin conexión, los de la caché offline.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once; without a saved session there is nothing to restore.
        if (!restoring.value) return@LaunchedEffect
        try {
            val saved = SessionManager.getLoginData() ?: error("Sin sesión guardada")
            // The user is stored as a JSON string; a string that cannot be decoded throws here and
            // ends up as a login error.
            val login = LoginResponse(saved.accessToken, apiJson.decodeFromString(AuthUser.serializer(), saved.userData))
            // Reopens the last chosen business, or the user's own business if none was chosen.
            bootstrap.value = loadFreshBootstrap(apiBaseUrl.value, login, selectedBusinessId.value ?: login.user.businessId)
        } catch (e: Exception) {
            // The offline cache is used only for offline failures; any other error (or an empty
            // cache) leaves bootstrap null and puts the message on the login screen.
            val cached = if (isOfflineFailure(e)) OfflineBootstrapCache.load() else null
            if (cached != null) {
                bootstrap.value = cached
                ConnectivityMonitor.markOffline()
            } else {
                loginError.value = e.message
            }
        } finally {
            // Cleared on both success and failure, so the `when` always moves past the spinner.
            restoring.value = false
        }
    }

    // `busy` picks which flag is shown while loading: the default `loading` keeps the shell
    // visible, while `switching` selects the full-screen spinner branch. Without a bootstrap there
    // is no token, so it does nothing.
    fun reload(busy: MutableState<Boolean> = loading) {
        val current = bootstrap.value ?: return
        busy.value = true
        scope.launch {
            // Uses the login from the bootstrap captured when reload was called.
            runCatching { loadFreshBootstrap(apiBaseUrl.value, current.login, selectedBusinessId.value ?: current.login.user.businessId) }
                .onSuccess { bootstrap.value = it }
                .onFailure {
                    // An offline failure keeps the old bootstrap and only marks the connection
                    // offline. A failed business switch clears the selection, so the business
                    // picker returns with the error. Any other failure of a plain reload is
                    // dropped.
                    if (isOfflineFailure(it)) ConnectivityMonitor.markOffline()
                    else if (busy === switching) { selectedBusinessId.value = null; switchError.value = it.message }
                }
            // Runs after either outcome.
            busy.value = false
        }
    }

    // Clearing the business id is enough to send the `when` back to the business picker; the other
    // three values are reset so the next business starts fresh.
    fun resetNavigation() {
        selectedBusinessId.value = null
        selectedSalespersonId.value = null
        gerenciaStep.value = 0
        gerenciaMode.value = false
    }

    // Setting bootstrap to null selects the login screen; loginError is cleared so that screen
    // opens without a stale message.
    val logout = {
        SessionManager.clearSession()
        MarketplaceAlerts.reset()
        resetNavigation()
        deviceSessionId.value = null
        loginError.value = null
        bootstrap.value = null
    }

    val current = bootstrap.value
    val businessId = selectedBusinessId.value
    // Null when the selected id is not among the loaded businesses.
    val business = current?.businesses?.firstOrNull { it.id == businessId }
    when {
        // Branches are tested top-down, so each later screen can rely on the earlier conditions
        // being false: for example, the business picker only appears once a bootstrap is loaded.
        showSplash.value -> SplashScreen(onFinished = { showSplash.value = false })
        restoring.value -> Spinner()
        // On login, navigation is reset before loading so a previous user's business is not
        // reused, and the user's own business is loaded. The error is cleared only after the load
        // returns.
        current == null -> LoginScreen(
            initialApiBaseUrl = apiBaseUrl.value,
            initialError = loginError.value,
            onLoggedIn = { url, login ->
                apiBaseUrl.value = url
                resetNavigation()
                bootstrap.value = loadFreshBootstrap(url, login, login.user.businessId)
                loginError.value = null
            },
        )
        // Choosing a business reloads with `switching`, so the spinner branch below covers the
        // wait for that business's data.
        businessId == null -> BusinessPickerScreen(
            bootstrap = current,
            apiBaseUrl = apiBaseUrl.value,
            error = switchError.value,
            onChosen = { b ->
                switchError.value = null
                resetNavigation()
                selectedBusinessId.value = b.id
                reload(switching)
            },
            onLogout = logout,
        )
        // Placed after the business check and before the salesperson check, so no picker is shown
        // with the old business's data during a switch.
        switching.value -> Spinner()
        // Shown outside gerencia mode until a salesperson is chosen; choosing gerencia skips this
        // picker and starts setup at step 0.
        !gerenciaMode.value && selectedSalespersonId.value == null -> SalespersonPickerScreen(
            bootstrap = current,
            apiBaseUrl = apiBaseUrl.value,
            businessName = business?.name.orEmpty(),
            onChosen = { selectedSalespersonId.value = it.id },
            onGerencia = { gerenciaMode.value = true; gerenciaStep.value = 0 },
            onChangeBusiness = { resetNavigation() },
        )
        // Setup covers steps 0 and 1; the screen advances the shared gerenciaStep itself, and at
        // step 2 the shell takes over.
        gerenciaMode.value && gerenciaStep.value < 2 -> GerenciaSetupScreen(
            bootstrap = current,
            businessId = businessId,
            gerenciaStep = gerenciaStep,
            onBack = { gerenciaMode.value = false; gerenciaStep.value = 0 },
        )
        else -> ShellWithEffects(
            bootstrap = bootstrap,
            apiBaseUrl = apiBaseUrl,
            selectedBusinessId = selectedBusinessId,
            selectedSalespersonId = selectedSalespersonId,
            gerenciaStep = gerenciaStep,
            gerenciaMode = gerenciaMode,
            deviceSessionId = deviceSessionId,
            loading = loading,
            showCalculator = showCalculator,
            onReload = { reload() },
            onLogout = logout,
            onChangeBusiness = ::resetNavigation,
        )
    }
}

@Composable
private fun Spinner() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = AppColors.accent)
    }
}

/** El shell con lo que corre siempre mientras hay un negocio elegido. */
@Composable
private fun ShellWithEffects(
    bootstrap: MutableState<ErpBootstrap?>,
    apiBaseUrl: MutableState<String>,
    selectedBusinessId: MutableState<String?>,
    selectedSalespersonId: MutableState<String?>,
    gerenciaStep: MutableState<Int>,
    gerenciaMode: MutableState<Boolean>,
    deviceSessionId: MutableState<String?>,
    loading: MutableState<Boolean>,
    showCalculator: MutableState<Boolean>,
    onReload: () -> Unit,
    onLogout: () -> Unit,
    onChangeBusiness: () -> Unit,
) {
    // AppContent only reaches this branch with a loaded bootstrap; a null one draws nothing.
    val current = bootstrap.value ?: return
    // Empty string when no business is selected.
    val businessId = selectedBusinessId.value.orEmpty()
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once when the shell enters composition, not again when the
    // business changes.
    LaunchedEffect(Unit) { loadBootstrapOnStart(scope, gerenciaMode, selectedBusinessId, bootstrap, loading, apiBaseUrl, deviceSessionId) }
    // Keyed on token and business id: a new login or business choice cancels polling and starts it
    // again.
    LaunchedEffect(current.login.accessToken, selectedBusinessId.value) { pollBootstrap(bootstrap, selectedBusinessId, apiBaseUrl) }
    registerDeviceSessionEffect(current, apiBaseUrl, selectedBusinessId, deviceSessionId)
    deviceSessionHeartbeatEffect(deviceSessionId, selectedBusinessId, bootstrap, apiBaseUrl)
    // Keyed on the bootstrap object, so every newly loaded bootstrap repeats the SII sync, the
    // widget save and the marketplace alert update.
    LaunchedEffect(current) {
        syncSiiEnvironment(bootstrap)
        saveWidgetData(current, businessId, apiBaseUrl.value)
        MarketplaceAlerts.onOrdersLoaded(current.orders.orders, businessId)
    }

    val business = current.businesses.firstOrNull { it.id == businessId }
    val salesperson = current.team.salespeople.firstOrNull { it.id == selectedSalespersonId.value }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            OfflineStatusBar()
            Row(
                Modifier.fillMaxWidth().background(AppColors.surface).padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Falls back to the business name from the login when the selected id is not in
                // the list.
                Text(business?.name ?: current.login.user.businessName.orEmpty(), fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
                Text(
                    if (gerenciaMode.value) "Gerencia" else salesperson?.name.orEmpty(),
                    color = AppColors.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                // Clearing the salesperson returns AppContent to the salesperson picker; in
                // gerencia mode, resetting the step to 0 returns it to GerenciaSetupScreen
                // instead.
                if (!gerenciaMode.value) TextButton(onClick = { selectedSalespersonId.value = null }) { Text("Cambiar vendedor") }
                else TextButton(onClick = { gerenciaStep.value = 0 }) { Text("Cambiar local") }
                // resetNavigation clears the business, which brings back the business picker.
                TextButton(onClick = onChangeBusiness) { Text("Cambiar negocio") }
                FloatingCalculatorButton(onClick = { showCalculator.value = !showCalculator.value })
            }
            // weight(1f) gives MainShell all the height left below the status bar and header row.
            Box(Modifier.weight(1f)) {
                MainShell(
                    bootstrap = current,
                    apiBaseUrl = apiBaseUrl.value,
                    businessId = businessId,
                    onReload = onReload,
                    onLogout = onLogout,
                    // El tabConfig del login es el del negocio propio del usuario; otro negocio usa el suyo.
                    tabConfig = if (businessId == current.login.user.businessId) current.login.user.tabConfig ?: business?.tabConfig
                    else business?.tabConfig ?: current.login.user.tabConfig,
                    posConfiguration = savedPosConfiguration(businessId),
                    salespersonName = if (gerenciaMode.value) null else salesperson?.name,
                )
            }
        }
        // Drawn after the Column inside the Box, so the calculator and the toast sit on top of the
        // shell.
        if (showCalculator.value) FloatingCalculator(onDismiss = { showCalculator.value = false })
        MarketplaceOrderToast(
            MarketplaceAlerts.activeAlert.value,
            MarketplaceAlerts::acknowledgeActiveAlert,
            Modifier.align(Alignment.TopEnd).padding(16.dp).widthIn(max = 520.dp),
        )
    }
}
