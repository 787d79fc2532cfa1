package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Detalle de una jornada pedido al tocar su tarjeta en el historial. */
typealias WorkdayDetail = WorkdayDetailResponse

internal class WorkdayDetailClick(
    private val scope: CoroutineScope,
    private val isLoadingDetail: MutableState<Boolean>,
    private val detailError: MutableState<String?>,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap?,
    private val businessId: String,
    private val w: WorkdaySummary,
    private val selectedWorkdayDetail: MutableState<WorkdayDetail?>,
    private val detailTab: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val token = bootstrap?.login?.accessToken ?: return
        isLoadingDetail.value = true
        detailError.value = null
        scope.launch {
            runCatching { ErpApi.getWorkdayDetail(apiBaseUrl, token, businessId, w.id) }
                .onSuccess { selectedWorkdayDetail.value = it; detailTab.value = "resumen" }
                .onFailure { detailError.value = it.message ?: "No se pudo cargar el detalle de la jornada." }
            isLoadingDetail.value = false
        }
    }
}
