package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.launch

/** Tiendas Uber Eats conectadas al negocio: su estado operativo y el cambio online/offline. */
@Composable
fun UberEatsStoresScreen(apiBaseUrl: String, accessToken: String, businessId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val stores = remember { mutableStateOf<List<UberEatsConnectedStore>>(emptyList()) }
    val busyStoreIdState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val noticeState = remember { mutableStateOf<String?>(null) }
    val statusesState = remember { mutableStateOf<Map<String, UberEatsStoreOperationalStatus>>(emptyMap()) }

    LaunchedEffect(businessId) {
        runCatching { ErpApi.getUberEatsConnectedStores(apiBaseUrl, accessToken, businessId) }
            .onSuccess { list ->
                stores.value = list
                list.forEach { refreshUberEatsStoreStatus(it, apiBaseUrl, accessToken, businessId, busyStoreIdState, errorState, noticeState, statusesState) }
            }
            .onFailure { errorState.value = it.message ?: "No se pudieron cargar las tiendas de Uber Eats." }
    }

    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { Text("Volver") }
            Text("Uber Eats", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
        }
        errorState.value?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }
        noticeState.value?.let { Text(it, color = AppColors.success, fontSize = 12.sp) }
        if (stores.value.isEmpty() && errorState.value == null) Text("No hay tiendas de Uber Eats conectadas.", color = AppColors.textSecondary)
        stores.value.forEach { store ->
            val status = statusesState.value[store.storeId]
            val busy = busyStoreIdState.value == store.storeId
            Surface(shape = RoundedCornerShape(12.dp), color = Color.White, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(store.name.ifBlank { store.storeId }, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
                        Text(
                            "Integración: ${store.integrationStatus.ifBlank { "—" }} · Estado: ${status?.status ?: "…"}" +
                                (status?.offlineReason?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""),
                            fontSize = 12.sp, color = AppColors.textSecondary,
                        )
                    }
                    OutlinedButton(enabled = !busy, onClick = {
                        scope.launch { refreshUberEatsStoreStatus(store, apiBaseUrl, accessToken, businessId, busyStoreIdState, errorState, noticeState, statusesState) }
                    }) { Text("Actualizar") }
                    UberEatsRequestedStoreStatus.entries.forEach { requested ->
                        Button(enabled = !busy && status?.status != requested.name, onClick = {
                            scope.launch {
                                updateUberEatsStoreStatus(store, apiBaseUrl, accessToken, businessId, requested, busyStoreIdState, errorState, noticeState, statusesState)
                            }
                        }) { Text(if (requested == UberEatsRequestedStoreStatus.ONLINE) "En línea" else "Pausar") }
                    }
                }
            }
        }
    }
}
