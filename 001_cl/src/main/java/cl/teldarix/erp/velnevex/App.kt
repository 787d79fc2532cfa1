package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.LocalAppPalette
import cl.teldarix.erp.core.ui.theme.ProvideAppUiTheme
import kotlinx.coroutines.launch

/** Raíz de la aplicación: tema, pantalla de inicio, login y el shell con la barra lateral. */
@Composable
fun App() {
    ProvideAppUiTheme {
        MaterialTheme(colorScheme = LocalAppPalette.current.scheme) {
            Box(Modifier.fillMaxSize().background(AppColors.background)) {
                AppContent()
            }
        }
    }
}

@Composable
private fun AppContent() {
    val showSplash = remember { mutableStateOf(true) }
    val apiBaseUrl = remember { mutableStateOf(SessionManager.getLoginData()?.apiBaseUrl.orEmpty()) }
    val bootstrap = remember { mutableStateOf<ErpBootstrap?>(null) }
    val restoring = remember { mutableStateOf(SessionManager.isLoggedIn()) }
    val loginError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Una sesión guardada evita el login: se recupera el usuario y se cargan los datos.
    LaunchedEffect(Unit) {
        if (!restoring.value) return@LaunchedEffect
        try {
            val saved = SessionManager.getLoginData() ?: error("Sin sesión guardada")
            val login = LoginResponse(saved.accessToken, apiJson.decodeFromString(AuthUser.serializer(), saved.userData))
            bootstrap.value = ErpApi.loadBootstrap(apiBaseUrl.value, login.accessToken, login, login.user.businessId)
        } catch (e: Exception) {
            loginError.value = e.message
        } finally {
            restoring.value = false
        }
    }

    val current = bootstrap.value
    when {
        showSplash.value -> SplashScreen(onFinished = { showSplash.value = false })
        restoring.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = AppColors.accent)
        }
        current == null -> LoginScreen(
            initialApiBaseUrl = apiBaseUrl.value,
            initialError = loginError.value,
            onLoggedIn = { url, login ->
                apiBaseUrl.value = url
                bootstrap.value = ErpApi.loadBootstrap(url, login.accessToken, login, login.user.businessId)
                loginError.value = null
            },
        )
        else -> MainShell(
            bootstrap = current,
            apiBaseUrl = apiBaseUrl.value,
            businessId = current.login.user.businessId.orEmpty(),
            onReload = {
                scope.launch {
                    runCatching { ErpApi.loadBootstrap(apiBaseUrl.value, current.login.accessToken, current.login, current.login.user.businessId) }
                        .onSuccess { bootstrap.value = it }
                }
            },
            onLogout = {
                SessionManager.clearSession()
                bootstrap.value = null
            },
        )
    }
}
