package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.launch

/** Equipos conectados del negocio: nombre de esta caja y lista de sesiones con quitar. */
@Composable
internal fun DevicesScreen(apiBaseUrl: String, bootstrap: ErpBootstrap, businessId: String, onBack: () -> Unit) {
    val token = bootstrap.login.accessToken
    val sessions = remember { mutableStateOf<List<DeviceSessionInfo>>(emptyList()) }
    val cajaName = remember(businessId) { mutableStateOf(SessionManager.getCajaName(businessId)) }
    val message = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    suspend fun refresh() {
        sessions.value = runCatching { ErpApi.getDeviceSessions(apiBaseUrl, token, businessId) }.getOrDefault(sessions.value)
    }
    LaunchedEffect(businessId) { refresh() }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SettingsHeader("Equipos conectados", onBack)
        Text("Nombre de esta caja", fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = cajaName.value,
                onValueChange = { cajaName.value = it },
                placeholder = { Text(DeviceManager.deviceName) },
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("caja-name"),
            )
            Button(onClick = {
                val trimmed = cajaName.value.trim()
                SessionManager.saveCajaName(trimmed, businessId)
                scope.launch {
                    registerRedesDevice(apiBaseUrl, token, businessId, trimmed)
                    message.value = "Nombre guardado"
                    refresh()
                }
            }) { Text("Guardar") }
        }
        if (message.value.isNotBlank()) Text(message.value, color = AppColors.textSecondary)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sesiones del negocio", fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
            TextButton(onClick = { scope.launch { refresh() } }) { Text("Actualizar") }
        }
        if (sessions.value.isEmpty()) Text("No hay equipos registrados.", color = AppColors.textSecondary)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(sessions.value, key = { it.id }) { s ->
                Surface(shape = RoundedCornerShape(12.dp), color = AppColors.surface, modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) { DeviceSessionRow(s) }
                        TextButton(onClick = {
                            scope.launch {
                                ErpApi.removeDeviceSession(apiBaseUrl, token, businessId, s.id)
                                refresh()
                            }
                        }) { Text("Quitar") }
                    }
                }
            }
        }
    }
}
